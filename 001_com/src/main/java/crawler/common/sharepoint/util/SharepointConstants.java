/*
 * Retry settings for SharePoint requests. The wait and stop strategies together allow three
 * attempts, 500 ms apart, which means two retries and about one second of waiting in all.
 */
package crawler.common.sharepoint.util;

import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.StopStrategy;
import com.github.rholder.retry.WaitStrategies;
import com.github.rholder.retry.WaitStrategy;

import java.util.concurrent.TimeUnit;

public class SharepointConstants {

  /** Whether document requests are retried. */
  public static final boolean RETRY_ENABLED = true;
  public static final WaitStrategy SHAREPOINT_WAIT_STRATEGY = WaitStrategies.fixedWait(500, TimeUnit.MILLISECONDS);
  public static final StopStrategy SHAREPOINT_STOP_STRATEGY = StopStrategies.stopAfterAttempt(3);
}
