/*
 * Collects RxJava Subscriptions in one shared manager so they can be released one at a time or all
 * together. The copy-on-write list lets unsubscribeAll iterate while other threads add or remove.
 */
package unnamed;

import rx.Subscription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionManager {

    private List<Subscription> subscriptions;
    private static volatile SubscriptionManager instance;

    private SubscriptionManager() {
        subscriptions = new CopyOnWriteArrayList<>();
    }

    public static SubscriptionManager getInstance() {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager();
                }
            }
        }
        return instance;
    }

    public void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    /**
     * Unsubscribes even when the subscription was never added; null is ignored.
     */
    public void removeSubscription(Subscription subscription) {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (subscription != null && subscriptions.contains(subscription)) {
            subscriptions.remove(subscription);
        }
    }

    /**
     * Returns at once when the list is empty, and in that case the instance is also kept.
     */
    public void unsubscribeAll() {
        if (subscriptions == null || subscriptions.isEmpty()) {
            return;
        }
        for (Subscription subscription: subscriptions) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        subscriptions.clear();
        // Drops the singleton so the next getInstance builds a fresh manager. Callers still
        // holding the old reference keep using the cleared one.
        instance = null;
    }
}
