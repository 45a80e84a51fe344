package glnk.media;

/**
 * Base for sources that feed a native player; the default methods report failure with -1.
 */
public abstract class BaseDataSource {

    int setPlayerDataSource(long playerDataSource){
        return -1;
    }

    public int start(){
        return -1;
    }

    public void stop(){

    }

    /**
     * releases the resources bound to the data source.
     */
    abstract public void release();
}
