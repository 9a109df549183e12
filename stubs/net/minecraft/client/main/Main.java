// Stand-in game (stubs/): does the host's part of a start and no more. As Fabric Loader does, it reads
// fabric.mod.json, creates each main entrypoint and calls onInitialize(); then, for each text on the
// command line, it prints what its TextRenderer answers: the width, the lines that TextHandler wraps
// it into, and three frames of draw calls, 250 ms apart.
// Usage: Main [--width N] text...
package net.minecraft.client.main;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_5223;
import net.minecraft.class_5348;

import org.joml.Matrix4f;

public final class Main {
    public static void main(String[] args) throws Exception {
        int width = 60, first = 0;
        if (args.length > 1 && args[0].equals("--width")) {
            width = Integer.parseInt(args[1]);
            first = 2;
        }
        try (Reader in = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
            // Only string entries are taken; Fabric Loader also accepts objects with an adapter
            // and a value.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
            }
        }

        class_327 renderer = new class_327();
        for (String text : Arrays.copyOfRange(args, first, args.length)) {
            System.out.println("text: " + text);
            System.out.println("width: " + renderer.method_1727(text));
            System.out.println("wrapped at " + width + ":");
            for (class_5348 line : renderer.method_27527().method_27495(class_2561.method_30163(text), width, class_2583.field_24360)) {
                StringBuilder sb = new StringBuilder();
                class_5223.method_27476(line, class_2583.field_24360, (index, style, codePoint) -> {
                    sb.appendCodePoint(codePoint);
                    return true;
                });
                System.out.println("  " + sb);
            }
            for (int frame = 0; frame < 3; frame++) {
                if (frame > 0) Thread.sleep(250);
                renderer.drawn.clear();
                int endX = renderer.method_27521(text, 0, 0, 0xFFFFFF, false, new Matrix4f(), null,
                        class_327.class_6415.NORMAL, 0, 0xF000F0);
                System.out.println("frame " + frame + ", end x " + endX + ":");
                for (class_327.Drawn d : renderer.drawn) {
                    System.out.printf("  %s  x=%.1f y=%.1f #%06X%n", d.text(), d.x(), d.y(), d.color() & 0xFFFFFF);
                }
            }
        }
    }
}
