// Stand-in for Fabric Loader's EnvType (stubs/): the side a type belongs to.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
