// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// channel endpoints: channel page and its tabs, create / update / delete, the channel lists, and
// subscriptions.
package backend;

import static backend.Backend.array;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.page;
import static backend.Backend.url;

import backend.Backend.Req;
import backend.Store.Channel;
import backend.Store.Notification;
import backend.Store.Playlist;
import backend.Store.Upload;
import backend.Store.User;
import backend.Store.Video;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class ChannelApi {

    private ChannelApi() {
    }

    static void routes() {
        Backend.route("GET", "/userApi/channels/subscribed", ChannelApi::subscribed);
        Backend.route("GET", "/userApi/channels/subscribed/videos", ChannelApi::subscribedVideos);
        Backend.route("GET", "/userApi/channels/{cid}", ChannelApi::channel);
        Backend.route("GET", "/userApi/channels/{cid}/trending", ChannelApi::trending);
        Backend.route("GET", "/userApi/channels/{cid}/videos", ChannelApi::videos);
        Backend.route("GET", "/userApi/channels/{cid}/playlists", ChannelApi::playlists);
        Backend.route("POST", "/userApi/channels", ChannelApi::save);
        Backend.route("POST", "/userApi/channels/{cid}", ChannelApi::save);
        Backend.route("POST", "/userApi/channel/delete", ChannelApi::delete);
        Backend.route("POST", "/userApi/mychannel/list", ChannelApi::mine);
        Backend.route("POST", "/userApi/v5/channels_index", ChannelApi::all);
        Backend.route("POST", "/userApi/subscribe_channel", ChannelApi::subscribe);
        Backend.route("POST", "/userApi/unsubscribe_channel", ChannelApi::unsubscribe);
    }

    /** A channel with both naming schemes the lists read. */
    static JSONObject json(Channel c, User viewer) {
        Store s = Backend.store();
        int videos = s.videoCount(c.id), subscribers = s.subscriberCount(c.id);
        return obj("id", c.id, "channel_id", c.id, "user_id", c.userId,
                "name", c.name, "channel_name", c.name,
                "description", c.description, "channel_description", c.description,
                "picture", url(c.picture), "channel_image", url(c.picture), "cover", url(c.cover),
                "videos_count", videos, "no_of_videos", videos,
                "subscribers_count", subscribers, "no_of_subscribers", subscribers,
                "subscribe_status", viewer != null && viewer.subscriptions.contains(c.id) ? 1 : 0,
                "facebook_link", c.facebookLink, "twitter_link", c.twitterLink, "instagram_link", c.instagramLink);
    }

    private static List<Video> videosOf(Channel c, Comparator<Video> order) {
        List<Video> out = new ArrayList<>();
        for (Video v : Backend.store().videos) if (v.channelId == c.id) out.add(v);
        return VideoApi.sorted(out, order);
    }

    static Object channel(Req r) {
        Channel c = Backend.store().channel(r.var("cid"));
        if (c == null) return fail("Channel not found");
        User u = r.user();
        return obj("success", true, "channel", json(c, u), "is_owner", u != null && u.id == c.userId,
                "is_subscribed", u != null && u.subscriptions.contains(c.id));
    }

    /** The channel's most watched videos. */
    static Object trending(Req r) {
        Channel c = Backend.store().channel(r.var("cid"));
        if (c == null) return fail("Channel not found");
        User u = r.user();
        return obj("success", true, "channel", json(c, u), "videos", VideoApi.list(page(videosOf(c, VideoApi.MOST_WATCHED), r, 5), u));
    }

    static Object videos(Req r) {
        Channel c = Backend.store().channel(r.var("cid"));
        if (c == null) return fail("Channel not found");
        User u = r.user();
        return obj("success", true, "channel", json(c, u), "videos", VideoApi.list(page(videosOf(c, VideoApi.NEWEST), r, 10), u));
    }

    static Object playlists(Req r) {
        Channel c = Backend.store().channel(r.var("cid"));
        if (c == null) return fail("Channel not found");
        List<Playlist> found = new ArrayList<>();
        for (Playlist p : Backend.store().playlists) if (p.channelId == c.id) found.add(p);
        return obj("success", true, "data", array(page(found, r, 10), p -> PlaylistApi.json(p, 0)));
    }

    /** POST /channels creates (multipart with picture and cover); POST /channels/{cid} updates the caller's channel. */
    static Object save(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        boolean create = r.vars.get("cid") == null;
        Channel c = create ? new Channel() : s.channel(r.var("cid"));
        if (c == null || !create && c.userId != u.id) return fail("Channel not found");
        String name = r.param("name");
        if (create && name.isEmpty()) return fail("Enter the channel name");
        List<Integer> categories = new ArrayList<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!e.getKey().startsWith("channel_categories[")) continue;
            int id = Backend.toInt(e.getValue());
            if (s.category(id) == null) return fail("Unknown category " + e.getValue());
            categories.add(id);
        }
        if (!name.isEmpty()) c.name = name;
        if (r.params.containsKey("description")) c.description = r.param("description");
        if (r.params.containsKey("facebook_link")) c.facebookLink = r.param("facebook_link");
        if (r.params.containsKey("twitter_link")) c.twitterLink = r.param("twitter_link");
        if (r.params.containsKey("instagram_link")) c.instagramLink = r.param("instagram_link");
        if (!categories.isEmpty()) c.categories = categories;
        Upload picture = r.files.get("picture"), cover = r.files.get("cover");
        if (picture != null) c.picture = s.keep(picture);
        if (cover != null) c.cover = s.keep(cover);
        if (create) {
            c.id = s.nextId();
            c.userId = u.id;
            c.createdAt = Store.now();
            if (c.picture.isEmpty()) c.picture = "placeholder.png";
            if (c.cover.isEmpty()) c.cover = "placeholder.png";
            s.channels.add(c);
        }
        return obj("success", true, "message", create ? "Channel created" : "Channel updated", "channel", json(c, u));
    }

    static Object delete(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        Channel c = s.channel(r.intParam("channel_id", 0));
        if (c == null || c.userId != u.id) return fail("Channel not found");
        s.deleteChannel(c);
        return ok("Channel deleted");
    }

    static Object mine(Req r) {
        User u = r.needUser();
        List<Channel> found = new ArrayList<>();
        for (Channel c : Backend.store().channels) if (c.userId == u.id) found.add(c);
        return obj("success", true, "data", array(page(found, r, 10), c -> json(c, u)));
    }

    static Object all(Req r) {
        User u = r.user();
        return obj("success", true, "data", array(page(Backend.store().channels, r, 10), c -> json(c, u)));
    }

    /** The channels the user subscribed to, latest first. */
    static Object subscribed(Req r) {
        User u = r.needUser();
        List<Channel> found = new ArrayList<>();
        for (int id : u.subscriptions) if (Backend.store().channel(id) != null) found.add(Backend.store().channel(id));
        return obj("success", true, "channels", array(page(found, r, 10), c -> json(c, u)));
    }

    /** Videos of the subscribed channels; sort=top orders by views, otherwise newest first. */
    static Object subscribedVideos(Req r) {
        User u = r.needUser();
        List<Video> found = new ArrayList<>();
        for (Video v : Backend.store().videos) if (u.subscriptions.contains(v.channelId)) found.add(v);
        found = VideoApi.sorted(found, r.param("sort").equals("top") ? VideoApi.MOST_WATCHED : VideoApi.NEWEST);
        return obj("success", true, "data", VideoApi.list(page(found, r, 10), u));
    }

    /** Subscribes and tells the channel's owner (a NEW_SUBSCRIBER notification). */
    static Object subscribe(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        Channel c = s.channel(r.intParam("channel_id", 0));
        if (c == null) return fail("Channel not found");
        if (c.userId == u.id) return fail("You can't subscribe to your own channel");
        if (!u.subscriptions.contains(c.id)) {
            u.subscriptions.add(0, c.id);
            Notification n = new Notification();
            n.id = s.nextId();
            n.userId = c.userId;
            n.type = "NEW_SUBSCRIBER";
            n.message = u.name + " subscribed to " + c.name;
            n.picture = u.picture;
            n.channelId = c.id;
            n.createdAt = Store.now();
            s.notifications.add(n);
        }
        return ok("Subscribed to " + c.name);
    }

    static Object unsubscribe(Req r) {
        User u = r.needUser();
        Channel c = Backend.store().channel(r.intParam("channel_id", 0));
        if (c == null) return fail("Channel not found");
        u.subscriptions.remove(Integer.valueOf(c.id));
        return ok("Unsubscribed from " + c.name);
    }
}
