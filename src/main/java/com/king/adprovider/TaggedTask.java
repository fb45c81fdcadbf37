/*
 * Runs execute on a thread of its own, named after the tag.
 */
package com.king.adprovider;

/**
 * Work that runs on its own thread, named and logged under a tag.
 */
public abstract class TaggedTask
{
    private final String mTag;

    public TaggedTask(String tag)
    {
        mTag = tag;
    }

    public abstract void execute();

    public void start()
    {
        Logger.debug(mTag, "starting task");
        // Every start spawns a new thread, so starting twice runs execute twice, concurrently, off
        // the caller's thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                execute();
            }
        }, mTag).start();
    }
}
