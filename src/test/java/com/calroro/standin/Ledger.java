package com.calroro.standin;

/**
 * What the service's staff do to an account's allowance, which the app cannot: only tests do it.
 * Billing itself never credits anything.
 */
public final class Ledger {
    private Ledger() {}

    /** A credit grant: it adds to the balance and is noticed by the credits app. */
    public static void grant(StandIn servers, String email, int credits) {
        synchronized (servers) {
            StandIn.Account account = servers.account(email);
            account.credits += credits; account.funded += credits;
            account.grants.add(new long[] {++servers.grants, credits});
            account.usage.add(0, new StandIn.Usage("grant", credits));
        }
    }

    public static void setFreePhotos(StandIn servers, String email, int count) {
        synchronized (servers) { servers.account(email).freePhotos = count; }
    }

    public static void setCredits(StandIn servers, String email, int credits) {
        synchronized (servers) {
            StandIn.Account account = servers.account(email);
            account.credits = credits; account.funded = Math.max(account.funded, credits);
        }
    }
}
