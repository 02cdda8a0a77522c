// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// RNO wallet and withdrawals, referrals, creator monetization requests and the creator analytics.
package backend;

import static backend.Backend.array;
import static backend.Backend.fail;
import static backend.Backend.money;
import static backend.Backend.obj;
import static backend.Backend.ok;

import backend.Backend.Req;
import backend.Store.Channel;
import backend.Store.Comment;
import backend.Store.CreatorRequest;
import backend.Store.Referral;
import backend.Store.User;
import backend.Store.Video;
import backend.Store.Withdrawal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Registers the wallet, referral, creator-request and analytics endpoints and changes the users,
 * withdrawals, referrals and creator requests held in Backend.store(). Coins convert at
 * USD_PER_RNO, so 300 coins show as 15.0 dollars. withdraw refuses an address shorter than 42
 * characters, a second request while one is still pending, and a balance under 200. Otherwise it
 * moves the whole coin balance into a new pending Withdrawal, sets coins to 0 and mails a
 * confirmation. claim moves referralBalance into coins. wallet and history refuse a uid that is
 * not the caller's. With no session, withdraw, invite and claim answer error_code 103.
 */
final class WalletApi {

    /** US dollars per RNO coin. */
    static final double USD_PER_RNO = 0.05;
    static final double MIN_WITHDRAWAL = 200;

    private WalletApi() {
    }

    static void routes() {
        Backend.route("POST", "/userApi/wallets/withdrawals", WalletApi::withdraw);
        Backend.route("GET", "/userApi/wallets/{uid}", WalletApi::wallet);
        Backend.route("GET", "/userApi/wallets/{uid}/history", WalletApi::history);
        Backend.route("GET", "/userApi/referral/history", WalletApi::referrals);
        Backend.route("POST", "/userApi/referral/email", WalletApi::invite);
        Backend.route("POST", "/userApi/referral/claim", WalletApi::claim);
        Backend.route("GET", "/userApi/creator-requests", WalletApi::creatorChannels);
        Backend.route("POST", "/userApi/creator-requests", WalletApi::creatorRequest);
        Backend.route("GET", "/userApi/monetization", WalletApi::analytics);
    }

    static Object wallet(Req r) {
        User u = r.needUser();
        if (r.var("uid") != u.id) return fail("This is not your wallet");
        return obj("success", true, "data", obj("coins", money(u.coins),
                "coins_in_usd", Math.round(u.coins * USD_PER_RNO * 100) / 100.0,
                "wallet_address", u.walletAddress, "referral_balance", money(u.referralBalance)));
    }

    /** The user's withdrawals, oldest first (the app takes the last one to tell whether one is pending). */
    static Object history(Req r) {
        User u = r.needUser();
        if (r.var("uid") != u.id) return fail("This is not your wallet");
        List<Withdrawal> mine = new ArrayList<>();
        for (Withdrawal w : Backend.store().withdrawals) if (w.userId == u.id) mine.add(w);
        mine.sort(Comparator.comparingLong((Withdrawal w) -> w.createdAt).thenComparingInt(w -> w.id));
        return obj("success", true, "data", array(mine, w -> obj("id", w.id, "created_at", Store.time(w.createdAt),
                "amount", money(w.amount), "confirmed", w.status.equals("confirmed") || w.status.equals("finished"),
                "finished", w.status.equals("finished"), "cancelled", w.status.equals("cancelled") ? 1 : 0)));
    }

    /** The app reads a refusal from error.message (RNOWithdraw). */
    private static JSONObject refuse(String message) {
        JSONObject o = fail(message);
        return Backend.put(o, "error", obj("message", message));
    }

    /** Withdraws the whole balance to the given address; it stays pending until confirmed by email. */
    static Object withdraw(Req r) {
        User u = r.user();
        if (u == null) return Backend.put(refuse("Your session has expired. Please sign in again."), "error_code", 103);
        Store s = Backend.store();
        String address = r.param("withdrawalAddress");
        if (address.length() < 42) return refuse("Enter a valid wallet address");
        for (Withdrawal w : s.withdrawals) {
            if (w.userId == u.id && w.status.equals("pending")) return refuse("You already have a withdrawal pending");
        }
        if (u.coins < MIN_WITHDRAWAL) return refuse("The minimum withdrawal is " + money(MIN_WITHDRAWAL) + " RNO");
        Withdrawal w = new Withdrawal();
        w.id = s.nextId();
        w.userId = u.id;
        w.amount = u.coins;
        w.email = r.param("withdrawalEmail").isEmpty() ? u.email : r.param("withdrawalEmail");
        w.address = address;
        w.memo = r.param("withdrawalMemo");
        w.createdAt = Store.now();
        s.withdrawals.add(w);
        u.coins = 0;
        u.walletAddress = address;
        s.mail(w.email, "Confirm your withdrawal", "Confirm the withdrawal of " + money(w.amount) + " RNO to " + address);
        return ok("Thank you for submitting your withdrawal request. Please check your email to confirm it.");
    }

    static Object referrals(Req r) {
        User u = r.needUser();
        List<Referral> mine = new ArrayList<>();
        for (Referral ref : Backend.store().referrals) if (ref.userId == u.id) mine.add(ref);
        mine.sort(Comparator.comparingLong((Referral ref) -> -ref.createdAt).thenComparingInt(ref -> -ref.id));
        return obj("success", true, "data", obj("referrals", array(mine, ref -> obj("id", ref.id, "email", ref.email,
                "totalEarnings", money(ref.earnings), "referredAt", Store.time(ref.createdAt)))));
    }

    /** referral/email and referral/claim answer with data.message as an array of strings. */
    private static JSONObject messages(boolean success, String message) {
        JSONObject o = obj("success", success, "data", obj("message", new JSONArray().put(message)));
        return Backend.put(o, success ? "message" : "error_messages", message);
    }

    /** Records an invitation and mails the friend the sign-up link with the user's referral code. */
    static Object invite(Req r) {
        User u = r.user();
        if (u == null) return Backend.put(messages(false, "Your session has expired. Please sign in again."), "error_code", 103);
        Store s = Backend.store();
        String email = r.param("email");
        if (!AuthApi.isEmail(email)) return messages(false, "Enter a valid email address");
        if (s.userByEmail(email) != null) return messages(false, email + " already has an account");
        boolean invited = false;
        for (Referral ref : s.referrals) invited |= ref.userId == u.id && ref.email.equalsIgnoreCase(email);
        if (!invited) {
            Referral ref = new Referral();
            ref.id = s.nextId();
            ref.userId = u.id;
            ref.email = email;
            ref.createdAt = Store.now();
            s.referrals.add(ref);
        }
        s.mail(email, u.name + " invites you", "Join with https://app.example/register?ref=" + u.referralCode);
        return messages(true, "Invitation sent to " + email);
    }

    /** Moves the referral balance into the wallet. */
    static Object claim(Req r) {
        User u = r.user();
        if (u == null) return Backend.put(messages(false, "Your session has expired. Please sign in again."), "error_code", 103);
        if (u.referralBalance <= 0) return messages(false, "There is no referral reward to claim");
        double amount = u.referralBalance;
        u.coins += amount;
        u.referralBalance = 0;
        return messages(true, money(amount) + " RNO moved to your wallet");
    }

    private static List<Channel> channelsOf(User u) {
        List<Channel> out = new ArrayList<>();
        for (Channel c : Backend.store().channels) if (c.userId == u.id) out.add(c);
        return out;
    }

    static Object creatorChannels(Req r) {
        User u = r.needUser();
        return obj("success", true, "data", obj("channels", array(channelsOf(u), c -> obj("id", c.id, "name", c.name))));
    }

    /** JSON body {"channels":[ids]}: asks for monetization of some of the caller's channels. */
    static Object creatorRequest(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        JSONArray ids = r.json.optJSONArray("channels");
        if (ids == null || ids.length() == 0) return fail("Choose at least one channel");
        CreatorRequest req = new CreatorRequest();
        for (int i = 0; i < ids.length(); i++) {
            Channel c = s.channel(ids.optInt(i));
            if (c == null || c.userId != u.id) return fail("Channel not found");
            req.channels.add(c.id);
        }
        req.id = s.nextId();
        req.userId = u.id;
        req.createdAt = Store.now();
        s.creatorRequests.add(req);
        return ok("Your monetization request has been received");
    }

    /** Totals over the caller's channels and their videos, and the wallet. */
    static Object analytics(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        List<Integer> channels = new ArrayList<>();
        for (Channel c : channelsOf(u)) channels.add(c.id);
        List<Integer> videos = new ArrayList<>();
        int views = 0, likes = 0, dislikes = 0, comments = 0;
        for (Video v : s.videos) {
            if (!channels.contains(v.channelId)) continue;
            videos.add(v.id);
            views += v.watchCount;
            likes += v.likes;
            dislikes += v.dislikes;
        }
        for (Comment c : s.comments) if (videos.contains(c.videoId)) comments++;
        return obj("success", true, "data", obj("analytic", obj("totalVideos", videos.size(), "totalViews", views,
                "likes", likes, "dislikes", dislikes, "comments", comments,
                "coinsAmount", (int) u.coins, "moneyAmount", (int) (u.coins * USD_PER_RNO))));
    }
}
