// Stand-in for the Glnk (Goolink) P2P SDK's GlnkServiceProvider: hands the service's native
// context to channels and searchers built on it.
package glnk.io;

public class GlnkServiceProvider {
    protected long provide(int user, GlnkService service) {
        return service.getGlnkServiceL();
    }
}
