package com.devtodev.core.data.consts;

/**
 * Stand-in for DevToDev analytics' social network: a network by its name.
 */
public class SocialNetwork {
    public static final SocialNetwork Facebook = new SocialNetwork("fb");
    public static final SocialNetwork Vk = new SocialNetwork("vk");

    private final String name;

    private SocialNetwork(String name) {
        this.name = name;
    }

    public static SocialNetwork Custom(String name) {
        return new SocialNetwork(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
