// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// signed-in user's wish list, watch history, bell notifications, and spam reports / blocks.
package backend;

import static backend.Backend.array;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.page;
import static backend.Backend.url;

import backend.Backend.Req;
import backend.Store.Notification;
import backend.Store.SpamReport;
import backend.Store.User;
import backend.Store.Video;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class UserApi {

    private UserApi() {
    }

    static void routes() {
        Backend.route("POST", "/userApi/getWishlist", UserApi::wishlist);
        Backend.route("POST", "/userApi/addWishlist", UserApi::addWishlist);
        Backend.route("POST", "/userApi/deleteWishlist", UserApi::deleteWishlist);
        Backend.route("POST", "/userApi/history", UserApi::history);
        Backend.route("POST", "/userApi/deleteHistory", UserApi::deleteHistory);
        Backend.route("POST", "/userApi/bell_notifications", UserApi::notifications);
        Backend.route("POST", "/userApi/bell_notifications/update", UserApi::readNotifications);
        Backend.route("GET", "/userApi/spam/reasons", UserApi::spamReasons);
        Backend.route("POST", "/userApi/spam", UserApi::report);
        Backend.route("GET", "/userApi/spam/commentators", UserApi::blocked);
        Backend.route("DELETE", "/userApi/spam", UserApi::unblock);
    }

    private static List<Video> videos(List<Integer> ids) {
        List<Video> out = new ArrayList<>();
        for (int id : ids) {
            Video v = Backend.store().video(id);
            if (v != null) out.add(v);
        }
        return out;
    }

    static Object wishlist(Req r) {
        User u = r.needUser();
        return obj("success", true, "data", VideoApi.list(page(videos(u.wishlist), r, 10), u));
    }

    static Object addWishlist(Req r) {
        User u = r.needUser();
        Video v = Backend.store().video(r.intParam("video_tape_id", 0));
        if (v == null) return fail("Video not found");
        if (!u.wishlist.contains(v.id)) u.wishlist.add(0, v.id);
        return ok("Added to wish list");
    }

    /** status=1 clears the whole list. */
    static Object deleteWishlist(Req r) {
        User u = r.needUser();
        if (r.param("status").equals("1")) {
            u.wishlist.clear();
            return ok("Wish list cleared");
        }
        if (!u.wishlist.remove(Integer.valueOf(r.intParam("video_tape_id", 0)))) return fail("The video is not in your wish list");
        return ok("Removed from wish list");
    }

    static Object history(Req r) {
        User u = r.needUser();
        return obj("success", true, "data", VideoApi.list(page(videos(u.history), r, 10), u));
    }

    /** status=1 clears the whole history. */
    static Object deleteHistory(Req r) {
        User u = r.needUser();
        if (r.param("status").equals("1")) {
            u.history.clear();
            return ok("History cleared");
        }
        if (!u.history.remove(Integer.valueOf(r.intParam("video_tape_id", 0)))) return fail("The video is not in your history");
        return ok("Removed from history");
    }

    static Object notifications(Req r) {
        User u = r.needUser();
        List<Notification> mine = new ArrayList<>();
        for (Notification n : Backend.store().notifications) if (n.userId == u.id) mine.add(n);
        mine.sort(Comparator.comparingLong((Notification n) -> -n.createdAt).thenComparingInt(n -> -n.id));
        return obj("success", true, "data", array(page(mine, r, 10), n -> obj("id", n.id, "message", n.message,
                "picture", url(n.picture), "notification_status", n.read ? "0" : "1", "type", n.type,
                "channel_id", n.channelId == 0 ? "" : String.valueOf(n.channelId),
                "video_tape_id", n.videoId == 0 ? "" : String.valueOf(n.videoId),
                "created_at", Store.time(n.createdAt))));
    }

    /** Marks all the user's notifications read. */
    static Object readNotifications(Req r) {
        User u = r.needUser();
        for (Notification n : Backend.store().notifications) if (n.userId == u.id) n.read = true;
        return ok("Notifications marked as read");
    }

    static Object spamReasons(Req r) {
        return obj("success", true, "data", array(Backend.store().spamReasons, s -> obj("value", s)));
    }

    /** Reports a video, a comment or a channel, or blocks a user (commentator_id). */
    static Object report(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        SpamReport rep = new SpamReport();
        rep.reason = r.param("reason");
        if (!r.param("video_tape_id").isEmpty()) {
            if (s.video(rep.videoId = r.intParam("video_tape_id", 0)) == null) return fail("Video not found");
        } else if (!r.param("comment_id").isEmpty()) {
            if (s.comment(rep.commentId = r.intParam("comment_id", 0)) == null) return fail("Comment not found");
        } else if (!r.param("channel_id").isEmpty()) {
            if (s.channel(rep.channelId = r.intParam("channel_id", 0)) == null) return fail("Channel not found");
        } else if (!r.param("commentator_id").isEmpty()) {
            if (s.user(rep.commentatorId = r.intParam("commentator_id", 0)) == null) return fail("User not found");
            if (rep.commentatorId == u.id) return fail("You can't block yourself");
        } else {
            return fail("Nothing to report");
        }
        if (rep.reason.isEmpty()) return fail("Choose a reason");
        boolean block = rep.commentatorId != 0;
        boolean again = false;
        for (SpamReport old : s.spamReports) again |= block && old.userId == u.id && old.commentatorId == rep.commentatorId;
        if (!again) {
            rep.id = s.nextId();
            rep.userId = u.id;
            rep.createdAt = Store.now();
            s.spamReports.add(rep);
        }
        // ChannelView tells a block from a report by this exact text
        return ok(block ? "Successfully, blocked the user" : "Thank you for your report. We will review it.");
    }

    /** The users the caller blocked. */
    static Object blocked(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        List<SpamReport> blocks = new ArrayList<>();
        for (SpamReport rep : s.spamReports) if (rep.userId == u.id && rep.commentatorId != 0) blocks.add(rep);
        return obj("success", true, "data", obj("spamCommentators", array(blocks, rep -> {
            User c = s.user(rep.commentatorId);
            return obj("id", rep.id, "commentator", obj("id", rep.commentatorId,
                    "name", c == null ? "" : c.name, "picture", c == null ? "" : url(c.picture)));
        })));
    }

    /** DELETE ?report_id=: lifts one of the caller's blocks. */
    static Object unblock(Req r) {
        User u = r.needUser();
        int id = r.intParam("report_id", 0);
        if (!Backend.store().spamReports.removeIf(rep -> rep.id == id && rep.userId == u.id && rep.commentatorId != 0)) {
            return fail("Block not found");
        }
        return ok("User successfully unblocked");
    }
}
