package prirono;

import prirono.collections.util.ListIteratorView;

/**
 * Distributes pending items among senders, giving each item to the sender with the lowest bid.
 *
 */
public final class RequestDistributor implements RouteAcceptor {
    /**
     * Assign pending items of <code>child</code> to the given senders.
     *
     * @return true if no sender bid on an item without any sender rejecting it, or if
     * an item was found that no sender can accept at all; otherwise false
     */
	@Override
	public boolean accept(TaskScheduler child, WindowedSender[] others, boolean duplicate) {
		WindowedSender firstAttempt = null;
		// In duplicate mode, senders with a backlog up to 3599999 may bid; otherwise only those
		// with a backlog of 0 or less.
		int biddingLimit = duplicate ? 3599999 : 0;
		ListIteratorView it = child.pendingIterator();
		boolean result = false;
		
		while (child.isActive() && it.hasNext()) {
            QueueItem item = (QueueItem) it.next();
            
            int cost = item.cost();

            // Give the sender that took the previous item the first try
            if (firstAttempt != null && firstAttempt.canAccept(item)) {
                child.attach(item, firstAttempt, "{%]+WT", it);
                firstAttempt = null;
                continue;
            }

            // Pick the sender with the lowest bid among those within the limit
            boolean rejection = false;
            WindowedSender best = null;
            int bestBid = 0;
            for (int i = 0; i < others.length; i++) {
                WindowedSender handler2 = others[i];
                
                if (handler2.timeoutBudget <= biddingLimit) {
                    if (!handler2.canAccept(item)) {
                        rejection = true;
                    } else {
                        // The lowest bid wins. Example: delay 500 minus score 200 bids 300 and
                        // beats delay 400 minus score 50, which bids 350.
                        int bid = handler2.estimateDelay(cost) - handler2.link.score();
                        // Strict ">" keeps the earlier sender on a tie.
                        if (best == null || bestBid > bid) {
                            bestBid = bid;
                            best = handler2;
                        }
                    }
                }
            }
            
            if (best == null) {
                // No bids and no rejections
                if (!rejection) {
                    // Every sender was over the bidding limit, so distribution stops.
                    return true;
                }
                // This check covers all senders, ignoring the backlog limit.
                if (!result) {
                    // True only if no sender at all can accept this item
                    result = true;
                    for (int i = 0; i < others.length; i++) {
                        if (others[i].canAccept(item)) {
                            result = false;
                            break;
                        }
                    }
                }
            } else {
                if (duplicate) {
                    child.attach(item, best, "{%]N5m", it);

                    // A sender reporting status 10006 after the assignment gives the item back,
                    // and distribution stops.
                    if (best.getStateCode() == 10006) {
                        child.retract(item);
                        return false;
                    }
                    continue;
                }
                // On the last item, a sender with at least 3 sends gets a probe item as well.
                if (best.sentCount >= 3 && !it.hasNext()) {
                    // Last item: send it together with a probe item
                    QueueItem ub2 = child.acquireTask();
                    
                    // If the probe costs at least half as much as the item, the item goes first;
                    // otherwise the probe does.
                    if (!ub2.isEmpty() && ub2.cost() * 2 >= cost) {
                        child.attach(item, best, "{%]N4L" + bestBid, it);
                        child.attach(ub2, best, "{%]xMP", null);
                    } else {
                        child.attach(ub2, best, "{%]RFK", null);
                        child.attach(item, best, "{%]XDq" + bestBid, it);
                    }

                    child.routedCount += others.length;
                    
                    return result;
                }
                child.attach(item, best, "{%]N4L" + bestBid, it);
                // Uses ">3" here, against ">= 3" above.
                if (best.sentCount > 3) {
                    firstAttempt = best;
                }
            }
		}
		
		return result;
	}
}
