// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): the
// user's playlists: list, create / rename, view, delete, and which playlists hold a video.
package backend;

import static backend.Backend.array;
import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.page;

import backend.Backend.Req;
import backend.Store.Playlist;
import backend.Store.User;
import backend.Store.Video;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PlaylistApi {

    private PlaylistApi() {
    }

    static void routes() {
        Backend.route("POST", "/userApi/playlists", PlaylistApi::list);
        Backend.route("POST", "/userApi/playlists/save", PlaylistApi::save);
        Backend.route("POST", "/userApi/playlists/view", PlaylistApi::view);
        Backend.route("POST", "/userApi/playlists/delete", PlaylistApi::delete);
        Backend.route("POST", "/userApi/playlists/video_status", PlaylistApi::videoStatus);
        Backend.route("POST", "/userApi/playlists/video_remove", PlaylistApi::videoRemove);
    }

    /** is_selected tells whether the playlist holds the video videoId (0: none asked). */
    static JSONObject json(Playlist p, int videoId) {
        Video first = p.videos.isEmpty() ? null : Backend.store().video(p.videos.get(0));
        return obj("playlist_id", p.id, "title", p.title,
                "picture", Backend.url(first == null ? "placeholder.png" : first.image),
                "total_videos", p.videos.size(), "is_selected", p.videos.contains(videoId) ? "1" : "0");
    }

    private static List<Playlist> mine(User u) {
        List<Playlist> out = new ArrayList<>();
        for (Playlist p : Backend.store().playlists) if (p.userId == u.id) out.add(p);
        out.sort(Comparator.comparingLong((Playlist p) -> -p.createdAt).thenComparingInt(p -> -p.id));
        return out;
    }

    /** The caller's playlist with the playlist_id field, or null. */
    private static Playlist owned(Req r, User u) {
        Playlist p = Backend.store().playlist(r.intParam("playlist_id", 0));
        return p != null && p.userId == u.id ? p : null;
    }

    static Object list(Req r) {
        User u = r.needUser();
        int videoId = r.intParam("video_tape_id", 0);
        return obj("success", true, "data", array(page(mine(u), r, 10), p -> json(p, videoId)));
    }

    /** An empty playlist_id creates a playlist; otherwise renames the caller's playlist. */
    static Object save(Req r) {
        User u = r.needUser();
        Store s = Backend.store();
        String title = r.param("title");
        if (title.isEmpty()) return fail("Enter the playlist name");
        boolean create = r.param("playlist_id").isEmpty();
        Playlist p;
        if (create) {
            p = new Playlist();
            p.id = s.nextId();
            p.userId = u.id;
            p.createdAt = Store.now();
            s.playlists.add(p);
        } else if ((p = owned(r, u)) == null) {
            return fail("Playlist not found");
        }
        p.title = title;
        return obj("success", true, "message", create ? "Playlist created" : "Playlist renamed", "playlist_id", p.id);
    }

    /** The caller's playlist, or any channel's playlist, with its videos. */
    static Object view(Req r) {
        User u = r.needUser();
        Playlist p = Backend.store().playlist(r.intParam("playlist_id", 0));
        if (p == null || p.userId != u.id && p.channelId == 0) return fail("Playlist not found");
        List<Video> videos = new ArrayList<>();
        for (int id : p.videos) if (Backend.store().video(id) != null) videos.add(Backend.store().video(id));
        return obj("success", true, "data", obj("playlist_id", p.id, "title", p.title, "total_videos", videos.size(),
                "video_tapes", VideoApi.list(page(videos, r, 10), u)));
    }

    static Object delete(Req r) {
        User u = r.needUser();
        Playlist p = owned(r, u);
        if (p == null) return fail("Playlist not found");
        Backend.store().playlists.remove(p);
        return ok("Playlist deleted");
    }

    /** playlist_id is the comma-separated list of ticked playlists: the video ends up in exactly those. */
    static Object videoStatus(Req r) {
        User u = r.needUser();
        Video v = Backend.store().video(r.intParam("video_tape_id", 0));
        if (v == null) return fail("Video not found");
        List<Playlist> mine = mine(u);
        List<Integer> ticked = new ArrayList<>();
        for (String id : r.param("playlist_id").split(",")) {
            if (id.trim().isEmpty()) continue;
            Playlist p = Backend.store().playlist(Backend.toInt(id));
            if (p == null || !mine.contains(p)) return fail("Playlist not found");
            ticked.add(p.id);
        }
        for (Playlist p : mine) {
            if (!ticked.contains(p.id)) p.videos.remove(Integer.valueOf(v.id));
            else if (!p.videos.contains(v.id)) p.videos.add(v.id);
        }
        return ok(ticked.isEmpty() ? "Removed from your playlists" : "Saved to your playlists");
    }

    static Object videoRemove(Req r) {
        User u = r.needUser();
        Playlist p = owned(r, u);
        if (p == null) return fail("Playlist not found");
        if (!p.videos.remove(Integer.valueOf(r.intParam("video_tape_id", 0)))) return fail("The video is not in this playlist");
        return ok("Removed from playlist");
    }
}
