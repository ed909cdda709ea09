/*
 * Stand-in for the app's relay and licence servers (bpsrvNN.example), which can't be had.
 * The licence side: it answers the licence status (6_), purchase and licence-number requests (7_)
 * and payment reports (10_, 11_, 12_). It never grants a licence: every device has none, every
 * purchase is refused, no licence number exists and no payment is accepted.
 */
package server;

final class LicenceDesk {
    /**
     * The offers the licence status lists ("maxOfferDays#offer&offer..."; offer fields separated by
     * '%': number, type 0 = one-time, days, 0, store item id, risk-free flag). The store must list
     * an item for its button to show; buying it is refused all the same.
     */
    static final String OFFERS = "365#1%0%30%0%licence30days%0&2%0%90%0%licence90days%0&3%0%365%0%licence365days%0";
    /** The most licence days a device may hold (days left + 1 + offered days), so each offer can be tried. */
    static final int LICENCE_MAX_DAYS = 366;

    private final Accounts accounts;

    LicenceDesk(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The reply to a 6_, 7_, 10_, 11_ or 12_ request, split on '_'. */
    String answer(String[] f) {
        switch (f[0]) {
            case "6":
                return status(f);
            case "7":
                return licences(f);
            default:
                // payment reports ("10_", "11_", "12_<uid>_<payments>"): nothing is accepted,
                // so the app keeps its payments as not processed
                return "!" + f[0] + "_0";
        }
    }

    /** "6_<uid>_<tan>_<build>_1": the licence manager's data, with no licence. */
    private String status(String[] f) {
        String uid = f[1];
        if (accounts.known(uid)) {
            if (!accounts.tanMatches(uid, f[2]))
                return "!6_0_1"; // TAN invalid
        } else {
            uid = accounts.newDevice();
        }
        // one-time hours left -1 (none), subscription hours left -1 (none), state -1 (none)
        return "!6_1_" + uid + "_-1_-1_-1_" + OFFERS + "_" + LICENCE_MAX_DAYS + "_" + accounts.tan(uid);
    }

    /** "7_<uid>_<tan>_<build>_<kind>[_<argument>]". */
    private String licences(String[] f) {
        if (!accounts.tanMatches(f[1], f[2]))
            return "!7_0_99_1"; // TAN invalid
        String kind = f.length > 4 ? f[4] : "";
        switch (kind) {
            case "0": // purchase of an offer: refused, there is no licence item to be had
                return "!7_0_0_0";
            case "1": // cancel a subscription: there is none
                return "!7_0_1_0";
            case "2": // purchase history: no licence for this device
                return "!7_0_2_0";
            case "3": // licence number: no valid licence, number none
                return "!7_1_3_false_null";
            case "4": // activate a licence number: not found
                return "!7_0_4_0";
            default:
                return "!7_0_99_0";
        }
    }
}
