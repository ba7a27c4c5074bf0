// Stand-in for Fetch 3.1.x (com.tonyodev.fetch2core.Func): the result callback; Fetch calls it on the main thread.
package com.tonyodev.fetch2core;

public interface Func<R> {

    void call(R result);
}
