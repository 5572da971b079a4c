package crawler.common.sharepoint;

import com.github.rholder.retry.RetryerBuilder;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The exception types on which SharePoint calls are retried.
 */
public class Retryer {

  private final Set<Class<? extends Throwable>> exceptionClasses = new CopyOnWriteArraySet<>();

  public void addExceptionClass(Class<? extends Throwable> exceptionClass) {
    exceptionClasses.add(exceptionClass);
  }

  /** Adds a retry for each held exception type; the wait and stop strategies are the caller's. */
  public <S> RetryerBuilder<S> newRetryerBuilder(RetryerBuilder<S> builder) {
    for (Class<? extends Throwable> exceptionClass : exceptionClasses) {
      builder = builder.retryIfExceptionOfType(exceptionClass);
    }
    return builder;
  }
}
