// Stand-in for GeckoView's GeckoResult: a one-shot result that calls back once it completes.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
  public interface Consumer<T> {
    void accept(T value);
  }

  private final List<Runnable> waiting = new ArrayList<>();
  private boolean done;
  private T value;
  private Throwable error;

  public GeckoResult() {}

  public static <U> GeckoResult<U> fromValue(U value) {
    GeckoResult<U> result = new GeckoResult<>();
    result.complete(value);
    return result;
  }

  public void complete(T value) {
    finish(value, null);
  }

  public void completeExceptionally(Throwable error) {
    finish(null, error);
  }

  private void finish(T value, Throwable error) {
    List<Runnable> callbacks;
    synchronized (this) {
      if (done) throw new IllegalStateException("Cannot complete an already completed GeckoResult");
      done = true;
      this.value = value;
      this.error = error;
      callbacks = new ArrayList<>(waiting);
      waiting.clear();
    }
    for (Runnable callback : callbacks) callback.run();
  }

  /** Calls back once this completes; at once when it already has. */
  public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
    // Callbacks run before accept returns, and accept returns nothing. GeckoView's accept returns
    // a new GeckoResult that can be chained.
    Runnable callback = () -> {
      if (error != null) {
        if (onError != null) onError.accept(error);
      } else if (onValue != null) onValue.accept(value);
    };
    synchronized (this) {
      if (!done) {
        waiting.add(callback);
        return;
      }
    }
    callback.run();
  }
}
