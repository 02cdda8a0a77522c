// Backend replacement (stands in for the app's HTTPS API server, which can't be had here): sign-up,
// sign-in (password or Facebook / Twitter id), email verification, password reset and change,
// JWT refresh, experience points, the profile, and the saved category / channel preferences.
package backend;

import static backend.Backend.fail;
import static backend.Backend.obj;
import static backend.Backend.ok;
import static backend.Backend.url;

import backend.Backend.Req;
import backend.Store.Referral;
import backend.Store.Upload;
import backend.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class AuthApi {

    static final int XP_PER_LEVEL = 1000;
    static final int XP_PER_AD = 200;

    private AuthApi() {
    }

    static void routes() {
        Backend.route("POST", "/userApi/login", AuthApi::login);
        Backend.route("POST", "/userApi/register", AuthApi::register);
        Backend.route("POST", "/userApi/email-verification", AuthApi::sendVerification);
        Backend.route("POST", "/api/v1/auth/forgot-password", AuthApi::forgotPassword);
        Backend.route("POST", "/userApi/changePassword", AuthApi::changePassword);
        Backend.route("POST", "/userApi/auth/refresh", AuthApi::refresh);
        Backend.route("GET", "/userApi/userExperience", AuthApi::experience);
        Backend.route("POST", "/userApi/userExperience/appAdConsent", AuthApi::adWatched);
        Backend.route("GET", "/userApi/userDetails", AuthApi::details);
        Backend.route("POST", "/userApi/preferred_categories/save", AuthApi::saveCategories);
        Backend.route("POST", "/userApi/preferred_channels/save", AuthApi::saveChannels);
    }

    static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The answer to a successful sign-in: the user's session. */
    static JSONObject session(User u) {
        if (u.token.isEmpty()) u.token = Backend.randomToken();
        return obj("success", true, "message", "Welcome, " + u.name,
                "id", u.id, "name", u.name, "email", u.email, "picture", url(u.picture),
                "token", u.token, "jwt_token", Backend.jwtFor(u.id), "mobile", u.mobile, "login_by", u.loginBy,
                "age", u.age, "dob", u.dob, "user_type", u.userType, "push_status", u.pushStatus,
                "referral_code", u.referralCode,
                "preferred_categoires", new JSONArray(ids(u.preferredCategories)),
                "preferred_channels", new JSONArray(ids(u.preferredChannels)));
    }

    private static List<String> ids(List<Integer> ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(String.valueOf(id));
        return out;
    }

    static Object login(Req r) {
        User u = Backend.store().userByEmail(r.param("email"));
        if (u == null || !u.loginBy.equals("manual") || !u.password.equals(r.param("password"))) {
            return fail(102, "These credentials do not match our records.");
        }
        if (!u.verified) return fail(503, "Please verify your email address before signing in.");
        return session(u);
    }

    /**
     * manual: adds a user who must verify the email first (answers error_code 503; 101 when the
     * email is taken). facebook / twitter: signs in the user with that social_unique_id, adding
     * them if new.
     */
    static Object register(Req r) {
        Store s = Backend.store();
        String loginBy = r.param("login_by"), email = r.param("email"), name = r.param("name");
        boolean manual = loginBy.equals("manual");
        if (!manual && !loginBy.equals("facebook") && !loginBy.equals("twitter")) return fail("Unknown login_by");
        if (!manual) {
            String socialId = r.param("social_unique_id");
            if (socialId.isEmpty()) return fail("social_unique_id is missing");
            for (User u : s.users) if (u.loginBy.equals(loginBy) && u.socialUniqueId.equals(socialId)) return session(u);
        }
        if (!email.isEmpty() && s.userByEmail(email) != null) return fail(101, "The email has already been taken.");
        if (name.isEmpty()) return fail("Enter your name");
        if (manual && !isEmail(email)) return fail("Enter a valid email address");
        if (manual && r.param("password").length() < 6) return fail("The password must be at least 6 characters.");

        User u = new User();
        u.id = s.nextId();
        u.name = name;
        u.email = email;
        u.loginBy = loginBy;
        u.mobile = r.param("mobile");
        u.dob = r.param("dob");
        u.age = age(u.dob);
        u.referralCode = (name.replaceAll("[^A-Za-z]", "") + "USER").substring(0, 4).toUpperCase() + u.id;
        Upload picture = r.files.get("picture");
        u.picture = picture != null ? s.keep(picture) : r.param("picture").startsWith("http") ? r.param("picture") : "placeholder.png";
        s.users.add(u);
        referredBy(r.param("ref"), u);
        if (!manual) {
            u.socialUniqueId = r.param("social_unique_id");
            u.verified = true;
            return session(u);
        }
        u.password = r.param("password");
        s.mail(email, "Verify your email", "Welcome " + name + ", please verify your email address.");
        return fail(503, "We have sent a verification link to " + email + ". Please verify your email to sign in.");
    }

    /** Records the sign-up under the referrer whose code was given (updating their invitation, if any). */
    private static void referredBy(String code, User u) {
        Store s = Backend.store();
        for (User referrer : s.users) {
            if (code.isEmpty() || !referrer.referralCode.equalsIgnoreCase(code) || referrer == u) continue;
            Referral ref = null;
            for (Referral old : s.referrals) if (old.userId == referrer.id && old.email.equalsIgnoreCase(u.email)) ref = old;
            if (ref == null) {
                ref = new Referral();
                ref.id = s.nextId();
                ref.userId = referrer.id;
                ref.email = u.email;
                s.referrals.add(ref);
            }
            ref.referredUserId = u.id;
            ref.createdAt = Store.now();
        }
    }

    /** Whole years since a dd-MM-yyyy date of birth; 0 if there is none. */
    private static int age(String dob) {
        try {
            return Period.between(LocalDate.parse(dob, DateTimeFormatter.ofPattern("dd-MM-yyyy")), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Object sendVerification(Req r) {
        User u = Backend.store().userByEmail(r.param("email"));
        if (u == null) return fail("We can't find a user with that email address.");
        if (u.verified) return fail("This email address is already verified.");
        Backend.store().mail(u.email, "Verify your email", "Please verify your email address.");
        return ok("Verification email sent to " + u.email);
    }

    /** The app reads data.message[0] whatever the outcome. */
    static Object forgotPassword(Req r) {
        User u = Backend.store().userByEmail(r.param("email"));
        boolean found = u != null && u.loginBy.equals("manual");
        String message = found ? "We have emailed your password reset link." : "We can't find a user with that email address.";
        if (found) {
            u.resetToken = Backend.randomToken();
            Backend.store().mail(u.email, "Reset your password", "Reset token: " + u.resetToken);
        }
        JSONObject o = obj("success", found, "data", obj("message", new JSONArray().put(message)));
        return Backend.put(o, found ? "message" : "error_messages", message);
    }

    static Object changePassword(Req r) {
        User u = r.needUser();
        if (!u.loginBy.equals("manual") || !u.password.equals(r.param("old_password"))) {
            return fail("The old password is not correct.");
        }
        String password = r.param("password");
        if (password.length() < 6) return fail("The new password must be at least 6 characters.");
        if (!password.equals(r.param("password_confirmation"))) return fail("The new passwords do not match.");
        u.password = password;
        return ok("Your password has been changed. Please sign in again.");
    }

    /** A new JWT for the holder of a valid one. */
    static Object refresh(Req r) {
        User u = r.needUser();
        return obj("success", true, "jwt_token", Backend.jwtFor(u.id));
    }

    private static JSONObject experienceOf(User u) {
        int level = 1 + u.xp / XP_PER_LEVEL;
        return obj("level", String.valueOf(level), "experience", String.valueOf(u.xp),
                "levelUp", String.valueOf(level * XP_PER_LEVEL));
    }

    static Object experience(Req r) {
        User u = r.needUser();
        return obj("success", true, "experience", experienceOf(u));
    }

    /** A rewarded ad was watched to the end. */
    static Object adWatched(Req r) {
        User u = r.needUser();
        u.xp += XP_PER_AD;
        return obj("success", true, "message", XP_PER_AD + " XP added", "experience", experienceOf(u));
    }

    static Object details(Req r) {
        User u = r.needUser();
        return obj("success", true, "id", u.id, "name", u.name, "email", u.email, "picture", url(u.picture),
                "chat_picture", url(u.picture), "age", u.age, "mobile", u.mobile, "dob", u.dob,
                "user_type", u.userType, "push_status", u.pushStatus, "description", u.description,
                "wallet_address", u.walletAddress, "login_by", u.loginBy, "referral_code", u.referralCode);
    }

    /** Comma-separated ids, each of which must name an existing record; null if one does not. */
    private static List<Integer> idList(String csv, java.util.function.IntPredicate exists) {
        List<Integer> out = new ArrayList<>();
        for (String part : csv.split(",")) {
            if (part.trim().isEmpty()) continue;
            int id = Backend.toInt(part);
            if (!exists.test(id)) return null;
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    static Object saveCategories(Req r) {
        User u = r.needUser();
        List<Integer> ids = idList(r.param("category_ids"), id -> Backend.store().category(id) != null);
        if (ids == null) return fail("Unknown category");
        if (ids.isEmpty()) return fail("Choose at least one category");
        u.preferredCategories = ids;
        return ok("Your categories have been saved");
    }

    static Object saveChannels(Req r) {
        User u = r.needUser();
        List<Integer> ids = idList(r.param("channel_ids"), id -> Backend.store().channel(id) != null);
        if (ids == null) return fail("Unknown channel");
        if (ids.isEmpty()) return fail("Choose at least one channel");
        u.preferredChannels = ids;
        return ok("Your channels have been saved");
    }
}
