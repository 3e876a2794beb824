package com.cyvevex.dp4mobile.common.managers.task;

/**
 * Every hook except the request, response and error handlers is a no-op.
 */
public abstract class EmptyTask extends BackgroundTask {

    @Override
    protected void prepare() {

    }

    @Override
    protected void onComplete() {

    }

    @Override
    protected void onWarning(String title, String message) {

    }

    @Override
    protected void onCleanup() {

    }

}
