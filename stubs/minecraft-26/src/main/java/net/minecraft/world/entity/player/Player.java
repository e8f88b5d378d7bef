// Stand-in for Minecraft 26's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Wraps a game profile; every player starts at 0, 64, 0.
 */
public class Player extends LivingEntity {
    private final GameProfile profile;

    protected Player(ServerLevel level, GameProfile profile) {
        super(profile.id(), level, 0, 64, 0);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public String getPlainTextName() { return profile.name(); }

    /** No containers are open here. */
    public void closeContainer() {}
}
