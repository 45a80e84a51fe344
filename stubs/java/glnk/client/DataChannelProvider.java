// Stand-in for the Glnk (Goolink) P2P SDK's DataChannelProvider: hands a data channel's native
// context to players built on it.
package glnk.client;

public class DataChannelProvider {
    protected long provide(DataChannel channel) {
        return channel.getChannelContext();
    }
}
