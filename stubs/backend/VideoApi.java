// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// category, video-list, trending, search, tag and video-page endpoints, and the one JSON shape of
// a video that every list uses.
package backend;

import static backend.Backend.array;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.page;
import static backend.Backend.put;
import static backend.Backend.url;

import backend.Backend.Req;
import backend.Store.Category;
import backend.Store.Channel;
import backend.Store.Comment;
import backend.Store.Tag;
import backend.Store.User;
import backend.Store.Video;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers the video endpoints with Backend.route and answers each one from the shared
 * Backend.store(). Every video in a response is built by json, so each list carries both the flat
 * key set and the nested key set. The category, recommended, recent and trending feeds first drop
 * the videos the viewer reported, then sort a copy with NEWEST or MOST_WATCHED, whose negated keys
 * give descending order, then take one page of 10. Search and tag lists skip the report filter,
 * search pages by 20, and an empty search key gives an empty list. Trending keeps videos from the
 * last 1, 30 or 7 days for daily, monthly or any other sort, and keeps all of them for "all". view
 * changes the store: each call adds one to watchCount and moves the video to the front of the
 * viewer's history. An unknown category, tag or video id answers fail with a message.
 */
final class VideoApi {

    static final Comparator<Video> NEWEST = Comparator.comparingLong((Video v) -> -v.publishedAt);
    static final Comparator<Video> MOST_WATCHED = Comparator.comparingInt((Video v) -> -v.watchCount);

    private VideoApi() {
    }

    static void routes() {
        Backend.route("POST", "/userApi/categories/list", VideoApi::categories);
        Backend.route("POST", "/userApi/categories/videos", VideoApi::categoryVideos);
        Backend.route("GET", "/userApi/videos/recommended", VideoApi::recommended);
        Backend.route("GET", "/userApi/videos/recent", VideoApi::recent);
        Backend.route("GET", "/userApi/trending", VideoApi::trending);
        Backend.route("GET", "/userApi/trending/categories", VideoApi::trendingCategories);
        Backend.route("POST", "/userApi/searchVideo", VideoApi::search);
        Backend.route("POST", "/userApi/tags/videos", VideoApi::tagVideos);
        Backend.route("POST", "/userApi/videos/view", VideoApi::view);
        Backend.route("POST", "/userApi/videos/comments", VideoApi::comments);
        Backend.route("POST", "/userApi/videos/suggestions", VideoApi::suggestions);
    }

    /**
     * A video with both key sets the lists read: the flat one (video_tape_id,
     * video_image, channel_*) and the nested one (numeric id, default_image, get_channel).
     * wishlist_status is 0/1.
     * Every video here is free to watch: the app shows a price only when pay_per_view_status is false.
     */
    static JSONObject json(Video v, User viewer) {
        Channel c = Backend.store().channel(v.channelId);
        String channelName = c == null ? "" : c.name, channelPicture = c == null ? "" : url(c.picture);
        return obj("id", v.id, "video_tape_id", v.id, "title", v.title,
                "default_image", url(v.image), "video_image", url(v.image),
                "channel_id", v.channelId, "channel_name", channelName,
                "channel_image", channelPicture,
                "get_channel", obj("id", v.channelId, "name", channelName, "picture", channelPicture),
                "watch_count", v.watchCount, "duration", v.duration, "subtitle", url(v.subtitle),
                "publish_time", Store.time(v.publishedAt),
                "wishlist_status", viewer != null && viewer.wishlist.contains(v.id) ? 1 : 0,
                "share_url", "https://videoapp.example/video/" + v.id,
                "pay_per_view_status", true, "ppv_amount", "0", "currency", "$", "ppv_notes", "",
                "type_of_subscription", "0", "is_ppv_subscribe_page", "0");
    }

    static JSONArray list(List<Video> videos, User viewer) {
        return array(videos, v -> json(v, viewer));
    }

    /** The videos that the viewer has not reported (all of them for no viewer): the feeds leave those out. */
    static List<Video> unreported(List<Video> videos, User viewer) {
        Set<Integer> reported = new HashSet<>();
        if (viewer != null)
            for (Store.SpamReport rep : Backend.store().spamReports) if (rep.userId == viewer.id) reported.add(rep.videoId);
        List<Video> out = new ArrayList<>();
        for (Video v : videos) if (!reported.contains(v.id)) out.add(v);
        return out;
    }

    static List<Video> sorted(List<Video> videos, Comparator<Video> order) {
        List<Video> out = new ArrayList<>(videos);
        out.sort(order);
        return out;
    }

    /** The one top-level array of the API. */
    static Object categories(Req r) {
        return array(Backend.store().categories, c -> obj("category_id", String.valueOf(c.id), "category_name", c.name));
    }

    static Object categoryVideos(Req r) {
        Store s = Backend.store();
        Category c = s.category(r.intParam("category_id", 0));
        if (c == null) return fail("Category not found");
        User u = r.user();
        List<Video> found = new ArrayList<>();
        for (Video v : unreported(s.videos, u)) if (v.categoryId == c.id) found.add(v);
        return obj("success", true, "data", list(page(sorted(found, NEWEST), r, 10), u));
    }

    /** All videos, the ones matching the user's categories, channels and subscriptions first, then by views. */
    static Object recommended(Req r) {
        User u = r.needUser();
        Comparator<Video> order = Comparator.comparingInt((Video v) ->
                u.preferredCategories.contains(v.categoryId) || u.preferredChannels.contains(v.channelId)
                        || u.subscriptions.contains(v.channelId) ? 0 : 1);
        List<Video> all = sorted(unreported(Backend.store().videos, u), order.thenComparing(MOST_WATCHED));
        return obj("success", true, "videos", list(page(all, r, 10), u));
    }

    static Object recent(Req r) {
        User u = r.user();
        List<Video> all = sorted(unreported(Backend.store().videos, u), NEWEST);
        return obj("success", true, "videos", list(page(all, r, 10), u));
    }

    /** Most watched among the videos published within the sort's window (daily, weekly, monthly, all). */
    static Object trending(Req r) {
        String sort = r.param("sort");
        long days = sort.equals("daily") ? 1 : sort.equals("monthly") ? 30 : sort.equals("all") ? 0 : 7;
        long since = days == 0 ? Long.MIN_VALUE : Store.now() - days * 86400;
        User u = r.user();
        List<Video> found = new ArrayList<>();
        for (Video v : unreported(Backend.store().videos, u)) if (v.publishedAt >= since) found.add(v);
        return obj("success", true, "videos", list(page(sorted(found, MOST_WATCHED), r, 10), u));
    }

    /** Categories by the total views of their videos. */
    static Object trendingCategories(Req r) {
        Store s = Backend.store();
        Map<Integer, Integer> views = new HashMap<>();
        for (Video v : s.videos) views.merge(v.categoryId, v.watchCount, Integer::sum);
        List<Category> all = new ArrayList<>(s.categories);
        all.sort(Comparator.comparingInt((Category c) -> -views.getOrDefault(c.id, 0)));
        return obj("success", true, "data", array(all, c -> obj("id", c.id, "name", c.name)));
    }

    /** Videos whose title, tags or channel name contain the key (any case). */
    static Object search(Req r) {
        Store s = Backend.store();
        String key = r.param("key").toLowerCase();
        List<Video> found = new ArrayList<>();
        for (Video v : s.videos) {
            if (key.isEmpty()) break;
            boolean hit = v.title.toLowerCase().contains(key);
            Channel c = s.channel(v.channelId);
            hit |= c != null && c.name.toLowerCase().contains(key);
            for (int t : v.tags) hit |= s.tag(t) != null && s.tag(t).name.toLowerCase().contains(key);
            if (hit) found.add(v);
        }
        return obj("success", true, "data", list(page(sorted(found, MOST_WATCHED), r, 20), r.user()));
    }

    static Object tagVideos(Req r) {
        Store s = Backend.store();
        Tag t = s.tag(r.intParam("tag_id", 0));
        if (t == null) return fail("Tag not found");
        List<Video> found = new ArrayList<>();
        for (Video v : s.videos) if (v.tags.contains(t.id)) found.add(v);
        return obj("success", true, "data", list(page(sorted(found, NEWEST), r, 10), r.user()));
    }

    /** The video page: counts one view and puts the video on top of the viewer's history. */
    static Object view(Req r) {
        Store s = Backend.store();
        Video v = s.video(r.intParam("video_tape_id", 0));
        if (v == null) return fail("Video not found");
        v.watchCount++;
        User u = r.user();
        if (u != null) {
            u.history.remove(Integer.valueOf(v.id));
            u.history.add(0, v.id);
        }
        JSONObject data = json(v, u);
        put(data, "video", url(v.file));
        put(data, "description", v.description);
        List<Tag> tags = new ArrayList<>();
        for (int id : v.tags) if (s.tag(id) != null) tags.add(s.tag(id));
        put(data, "tags", array(tags, t -> obj("tag_id", String.valueOf(t.id), "tag_name", t.name)));
        return obj("success", true, "data", data);
    }

    static Object comments(Req r) {
        Store s = Backend.store();
        Video v = s.video(r.intParam("video_tape_id", 0));
        if (v == null) return fail("Video not found");
        List<Comment> found = new ArrayList<>();
        for (Comment c : s.comments) if (c.videoId == v.id) found.add(c);
        found.sort(Comparator.comparingLong((Comment c) -> -c.createdAt));
        return obj("success", true, "data", array(page(found, r, 10), c -> {
            User author = s.user(c.userId);
            return obj("id", c.id, "comment", c.comment, "rating", c.rating, "user_id", String.valueOf(c.userId),
                    "name", author == null ? "" : author.name, "picture", author == null ? "" : url(author.picture));
        }));
    }

    /** Other videos: same category first, then by views. */
    static Object suggestions(Req r) {
        Store s = Backend.store();
        Video v = s.video(r.intParam("video_tape_id", 0));
        if (v == null) return fail("Video not found");
        List<Video> others = new ArrayList<>(s.videos);
        others.remove(v);
        others.sort(Comparator.comparingInt((Video o) -> o.categoryId == v.categoryId ? 0 : 1).thenComparing(MOST_WATCHED));
        return obj("success", true, "data", list(page(others, r, 10), r.user()));
    }
}
