package com.evdenix.lagublackpinkoffline;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Each works off the main thread and reports once, on the main
 * thread; the screen keeps the running one and cancels it with cancel(true), and a cancelled task
 * reports nothing.
 */
public abstract class MetadataLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
