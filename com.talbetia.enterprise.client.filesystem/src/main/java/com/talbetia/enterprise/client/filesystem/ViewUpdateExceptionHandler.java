/*
 * Records throwables that end a view-update thread by logging them, with the thread's name,
 * through the file system's shared logger.
 */
package com.talbetia.enterprise.client.filesystem;

class ViewUpdateExceptionHandler implements Thread.UncaughtExceptionHandler {
    final ViewUpdateThreadFactory outer;

    ViewUpdateExceptionHandler(ViewUpdateThreadFactory outer)
    {
        this.outer = outer;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        KnimeRemoteFileSystem.LOGGER.error("Uncaught throwable in " + t.getName(), e);
    }
}
