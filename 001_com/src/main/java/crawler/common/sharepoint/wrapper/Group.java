/*
 * A group principal; it adds nothing to SharepointItem.
 */
package crawler.common.sharepoint.wrapper;

public class Group extends SharepointItem {
}
