// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// in-memory data of that server. Plain records with public fields, seeded from seed.json by
// Backend.reset(). The handlers change it while holding this object's lock; a test that reads it
// while the app may still be talking to the server should do so inside synchronized (store) { ... }.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {

    public static class User {
        public int id;
        public String name = "", email = "", password = "", picture = "", mobile = "", dob = "",
                loginBy = "manual", socialUniqueId = "", token = "", referralCode = "", description = "",
                walletAddress = "", resetToken = "";
        public int age, userType = 1, pushStatus = 1, xp;
        public boolean verified;
        public double coins, referralBalance;
        public List<Integer> preferredCategories = new ArrayList<>(), preferredChannels = new ArrayList<>(),
                subscriptions = new ArrayList<>(), wishlist = new ArrayList<>(), history = new ArrayList<>();
    }

    public static class Category {
        public int id;
        public String name = "";
    }

    public static class Tag {
        public int id;
        public String name = "";
    }

    public static class Channel {
        public int id, userId;
        public String name = "", description = "", picture = "", cover = "",
                facebookLink = "", twitterLink = "", instagramLink = "";
        public List<Integer> categories = new ArrayList<>();
        public long createdAt;
    }

    public static class Video {
        public int id, channelId, categoryId, watchCount, likes, dislikes;
        public String title = "", description = "", image = "", file = "", duration = "", subtitle = "";
        public long publishedAt;
        public List<Integer> tags = new ArrayList<>();
    }

    public static class Comment {
        public int id, videoId, userId;
        public String comment = "";
        public double rating;
        public long createdAt;
    }

    /** channelId 0: a user's own list; otherwise a playlist shown on that channel's page. */
    public static class Playlist {
        public int id, userId, channelId;
        public String title = "";
        public List<Integer> videos = new ArrayList<>();
        public long createdAt;
    }

    public static class Notification {
        public int id, userId, channelId, videoId;
        public String type = "", message = "", picture = "";
        public boolean read;
        public long createdAt;
    }

    /** status: pending, confirmed, finished or cancelled. */
    public static class Withdrawal {
        public int id, userId;
        public double amount;
        public String email = "", address = "", memo = "", status = "pending";
        public long createdAt;
    }

    /** Someone the user referred: invited by email (referredUserId 0) or signed up with the code. */
    public static class Referral {
        public int id, userId, referredUserId;
        public String email = "";
        public double earnings;
        public long createdAt;
    }

    /** One of videoId, commentId, channelId, commentatorId is set; commentatorId means a block. */
    public static class SpamReport {
        public int id, userId, videoId, commentId, channelId, commentatorId;
        public String reason = "";
        public long createdAt;
    }

    public static class CreatorRequest {
        public int id, userId;
        public List<Integer> channels = new ArrayList<>();
        public String status = "pending";
        public long createdAt;
    }

    /** An email the server would have sent (verification, password reset, invitation, withdrawal). */
    public static class Mail {
        public String to = "", subject = "", body = "";
        public long createdAt;
    }

    public static class Upload {
        public String name = "", fileName = "";
        public byte[] bytes = new byte[0];
    }

    public final List<User> users = new ArrayList<>();
    public final List<Category> categories = new ArrayList<>();
    public final List<Tag> tags = new ArrayList<>();
    public final List<Channel> channels = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Playlist> playlists = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<Withdrawal> withdrawals = new ArrayList<>();
    public final List<Referral> referrals = new ArrayList<>();
    public final List<SpamReport> spamReports = new ArrayList<>();
    public final List<CreatorRequest> creatorRequests = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    public final List<String> spamReasons = new ArrayList<>();
    /** Files received at run time, by the name under /uploads/. */
    public final Map<String, Upload> uploads = new HashMap<>();
    private int lastId;

    // ---- look-ups (null when absent) ----

    public synchronized User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public synchronized User userByEmail(String email) {
        for (User u : users) if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public synchronized Category category(int id) {
        for (Category c : categories) if (c.id == id) return c;
        return null;
    }

    public synchronized Tag tag(int id) {
        for (Tag t : tags) if (t.id == id) return t;
        return null;
    }

    public synchronized Channel channel(int id) {
        for (Channel c : channels) if (c.id == id) return c;
        return null;
    }

    public synchronized Video video(int id) {
        for (Video v : videos) if (v.id == id) return v;
        return null;
    }

    public synchronized Comment comment(int id) {
        for (Comment c : comments) if (c.id == id) return c;
        return null;
    }

    public synchronized Playlist playlist(int id) {
        for (Playlist p : playlists) if (p.id == id) return p;
        return null;
    }

    public synchronized int subscriberCount(int channelId) {
        int n = 0;
        for (User u : users) if (u.subscriptions.contains(channelId)) n++;
        return n;
    }

    public synchronized int videoCount(int channelId) {
        int n = 0;
        for (Video v : videos) if (v.channelId == channelId) n++;
        return n;
    }

    // ---- changes ----

    /** A fresh id for any new record (ids of different kinds never clash). */
    public synchronized int nextId() {
        return ++lastId;
    }

    /** Keeps an uploaded file under a new name and returns that name. */
    public synchronized String keep(Upload up) {
        String ext = up.fileName.contains(".") ? up.fileName.substring(up.fileName.lastIndexOf('.')) : "";
        up.name = "upload-" + nextId() + ext.replaceAll("[^A-Za-z0-9.]", "");
        uploads.put(up.name, up);
        return up.name;
    }

    public synchronized void mail(String to, String subject, String body) {
        Mail m = new Mail();
        m.to = to;
        m.subject = subject;
        m.body = body;
        m.createdAt = now();
        mails.add(m);
    }

    /** Deletes a channel with its videos and every reference to them. */
    public synchronized void deleteChannel(Channel c) {
        List<Integer> gone = new ArrayList<>();
        for (Video v : videos) if (v.channelId == c.id) gone.add(v.id);
        videos.removeIf(v -> v.channelId == c.id);
        comments.removeIf(k -> gone.contains(k.videoId));
        playlists.removeIf(p -> p.channelId == c.id);
        for (Playlist p : playlists) p.videos.removeAll(gone);
        for (User u : users) {
            u.wishlist.removeAll(gone);
            u.history.removeAll(gone);
            u.subscriptions.remove(Integer.valueOf(c.id));
            u.preferredChannels.remove(Integer.valueOf(c.id));
        }
        channels.remove(c);
    }

    // ---- time ----

    /** Wall-clock seconds. Instant, not System.currentTimeMillis(), which Robolectric redirects to its fake clock. */
    public static long now() {
        return Instant.now().getEpochSecond();
    }

    /** The one date format the app parses (RnoHistory, Util.parseDateFormat). */
    public static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    // ---- seed ----

    /** Replaces everything with the seed's data. Seed times are given as "hours_ago". */
    public synchronized void load(JSONObject seed) {
        users.clear(); categories.clear(); tags.clear(); channels.clear(); videos.clear(); comments.clear();
        playlists.clear(); notifications.clear(); withdrawals.clear(); referrals.clear(); spamReports.clear();
        creatorRequests.clear(); mails.clear(); spamReasons.clear(); uploads.clear();
        lastId = 1000;
        long now = now();
        for (JSONObject o : items(seed, "users")) {
            User u = new User();
            u.id = o.optInt("id");
            u.name = o.optString("name");
            u.email = o.optString("email");
            u.password = o.optString("password");
            u.picture = o.optString("picture");
            u.mobile = o.optString("mobile");
            u.dob = o.optString("dob");
            u.age = o.optInt("age");
            u.loginBy = o.optString("login_by", "manual");
            u.socialUniqueId = o.optString("social_unique_id");
            u.token = o.optString("token");
            u.verified = o.optBoolean("verified");
            u.referralCode = o.optString("referral_code");
            u.description = o.optString("description");
            u.walletAddress = o.optString("wallet_address");
            u.coins = o.optDouble("coins", 0);
            u.referralBalance = o.optDouble("referral_balance", 0);
            u.xp = o.optInt("xp");
            u.preferredCategories = ints(o, "preferred_categories");
            u.preferredChannels = ints(o, "preferred_channels");
            u.subscriptions = ints(o, "subscriptions");
            u.wishlist = ints(o, "wishlist");
            u.history = ints(o, "history");
            users.add(u);
        }
        for (JSONObject o : items(seed, "categories")) {
            Category c = new Category();
            c.id = o.optInt("id");
            c.name = o.optString("name");
            categories.add(c);
        }
        for (JSONObject o : items(seed, "tags")) {
            Tag t = new Tag();
            t.id = o.optInt("id");
            t.name = o.optString("name");
            tags.add(t);
        }
        for (JSONObject o : items(seed, "channels")) {
            Channel c = new Channel();
            c.id = o.optInt("id");
            c.userId = o.optInt("user_id");
            c.name = o.optString("name");
            c.description = o.optString("description");
            c.picture = o.optString("picture");
            c.cover = o.optString("cover");
            c.facebookLink = o.optString("facebook_link");
            c.twitterLink = o.optString("twitter_link");
            c.instagramLink = o.optString("instagram_link");
            c.categories = ints(o, "categories");
            c.createdAt = now - 3600L * o.optInt("hours_ago");
            channels.add(c);
        }
        for (JSONObject o : items(seed, "videos")) {
            Video v = new Video();
            v.id = o.optInt("id");
            v.channelId = o.optInt("channel_id");
            v.categoryId = o.optInt("category_id");
            v.title = o.optString("title");
            v.description = o.optString("description");
            v.image = o.optString("image");
            v.file = o.optString("file");
            v.duration = o.optString("duration");
            v.watchCount = o.optInt("watch_count");
            v.likes = o.optInt("likes");
            v.dislikes = o.optInt("dislikes");
            v.tags = ints(o, "tags");
            v.publishedAt = now - 3600L * o.optInt("hours_ago");
            videos.add(v);
        }
        for (JSONObject o : items(seed, "comments")) {
            Comment c = new Comment();
            c.id = o.optInt("id");
            c.videoId = o.optInt("video_id");
            c.userId = o.optInt("user_id");
            c.comment = o.optString("comment");
            c.rating = o.optDouble("rating", 0);
            c.createdAt = now - 3600L * o.optInt("hours_ago");
            comments.add(c);
        }
        for (JSONObject o : items(seed, "playlists")) {
            Playlist p = new Playlist();
            p.id = o.optInt("id");
            p.userId = o.optInt("user_id");
            p.channelId = o.optInt("channel_id");
            p.title = o.optString("title");
            p.videos = ints(o, "videos");
            p.createdAt = now - 3600L * o.optInt("hours_ago");
            playlists.add(p);
        }
        for (JSONObject o : items(seed, "notifications")) {
            Notification n = new Notification();
            n.id = o.optInt("id");
            n.userId = o.optInt("user_id");
            n.type = o.optString("type");
            n.message = o.optString("message");
            n.picture = o.optString("picture");
            n.channelId = o.optInt("channel_id");
            n.videoId = o.optInt("video_id");
            n.read = o.optBoolean("read");
            n.createdAt = now - 3600L * o.optInt("hours_ago");
            notifications.add(n);
        }
        for (JSONObject o : items(seed, "withdrawals")) {
            Withdrawal w = new Withdrawal();
            w.id = o.optInt("id");
            w.userId = o.optInt("user_id");
            w.amount = o.optDouble("amount", 0);
            w.email = o.optString("email");
            w.address = o.optString("address");
            w.status = o.optString("status", "pending");
            w.createdAt = now - 3600L * o.optInt("hours_ago");
            withdrawals.add(w);
        }
        for (JSONObject o : items(seed, "referrals")) {
            Referral r = new Referral();
            r.id = o.optInt("id");
            r.userId = o.optInt("user_id");
            r.referredUserId = o.optInt("referred_user_id");
            r.email = o.optString("email");
            r.earnings = o.optDouble("earnings", 0);
            r.createdAt = now - 3600L * o.optInt("hours_ago");
            referrals.add(r);
        }
        JSONArray reasons = seed.optJSONArray("spam_reasons");
        for (int i = 0; reasons != null && i < reasons.length(); i++) spamReasons.add(reasons.optString(i));
    }

    private static List<JSONObject> items(JSONObject seed, String key) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
        return out;
    }

    private static List<Integer> ints(JSONObject o, String key) {
        List<Integer> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optInt(i));
        return out;
    }
}
