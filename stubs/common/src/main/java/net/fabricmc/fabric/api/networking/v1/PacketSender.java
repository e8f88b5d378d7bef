// Stand-in for Fabric API's PacketSender: handed to JOIN listeners; the mod sends no packets.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
