/* Stand-in for Firebase Auth (not served in this registry): accounts in <standin.data.dir>/auth.json
 * (default target/standin-data), {"currentUid": uid or null, "users": {uid: {"email", "password",
 * "token", "tokens", "facebookId"}}} ("tokens": every ID token issued since the last sign-in, all
 * still valid, as a refreshed real token does not revoke the earlier ones); the signed-in user persists across processes. Facebook's server is the
 * file facebook.json there, {access token: {"id", "email", "name"}}. Password reset mails are
 * appended to mail.log. Failures carry the real SDK's error codes; auth-state listeners are posted
 * to the main looper. */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseAuth instance;

    private final File dir;
    private final File file;
    private final JsonObject state;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth(File dir) {
        this.dir = dir;
        this.file = new File(dir, "auth.json");
        dir.mkdirs();
        state = file.exists() ? read(file) : new JsonObject();
        if (!state.has("currentUid")) {
            state.add("currentUid", JsonNull.INSTANCE);
        }
        if (!state.has("users")) {
            state.add("users", new JsonObject());
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        File dir = new File(System.getProperty("standin.data.dir", "target/standin-data")).getAbsoluteFile();
        if (instance == null || !instance.dir.equals(dir)) {
            instance = new FirebaseAuth(dir);
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        String uid = string(state, "currentUid");
        return uid != null && user(uid) != null ? new FirebaseUser(this, uid) : null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(invalidEmail());
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        if (uidByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        return signIn(addUser(email, password, null));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(invalidEmail());
        }
        String uid = uidByEmail(email);
        if (uid == null) {
            return Tasks.forException(userNotFound());
        }
        if (!password.equals(string(user(uid), "password"))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signIn(uid);
    }

    /**
     * Signs in the account linked to the Facebook id, or makes one, unless the Facebook e-mail
     * address already belongs to another account.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JsonObject profile = facebookProfile(credential);
        if (profile == null) {
            return Tasks.forException(invalidCredential());
        }
        String facebookId = string(profile, "id");
        String uid = uidByFacebookId(facebookId);
        if (uid != null) {
            return signIn(uid);
        }
        String email = string(profile, "email");
        if (email != null && uidByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                    "An account already exists with the same email address but different sign-in credentials."
                            + " Sign in using a provider associated with this email address."));
        }
        return signIn(addUser(email, null, facebookId));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(invalidEmail());
        }
        if (uidByEmail(email) == null) {
            return Tasks.forException(userNotFound());
        }
        String line = String.format(Locale.ROOT, "%tFT%<tT password-reset %s%n", new Date(), email);
        try {
            Files.write(new File(dir, "mail.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        if (string(state, "currentUid") == null) {
            return;
        }
        state.add("currentUid", JsonNull.INSTANCE);
        save();
        notifyListeners();
    }

    /** The listener is called once soon after, and again on each sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---- for FirebaseUser ----

    synchronized String email(String uid) {
        JsonObject user = user(uid);
        return user == null ? null : string(user, "email");
    }

    synchronized Task<GetTokenResult> idToken(String uid, boolean forceRefresh) {
        JsonObject user = user(uid);
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        if (forceRefresh || string(user, "token") == null) {
            issueToken(user, false);
            save();
        }
        return Tasks.forResult(new GetTokenResult(string(user, "token")));
    }

    synchronized Task<AuthResult> link(String uid, AuthCredential credential) {
        JsonObject profile = facebookProfile(credential);
        if (profile == null) {
            return Tasks.forException(invalidCredential());
        }
        String facebookId = string(profile, "id");
        String owner = uidByFacebookId(facebookId);
        if (owner != null && !owner.equals(uid)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        JsonObject user = user(uid);
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        user.addProperty("facebookId", facebookId);
        save();
        return Tasks.forResult(result(uid));
    }

    // ---- accounts ----

    private JsonObject users() {
        return state.getAsJsonObject("users");
    }

    private JsonObject user(String uid) {
        JsonElement user = users().get(uid);
        return user != null && user.isJsonObject() ? user.getAsJsonObject() : null;
    }

    private String uidByEmail(String email) {
        for (Map.Entry<String, JsonElement> entry : users().entrySet()) {
            if (email.equalsIgnoreCase(string(entry.getValue().getAsJsonObject(), "email"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String uidByFacebookId(String facebookId) {
        for (Map.Entry<String, JsonElement> entry : users().entrySet()) {
            if (facebookId.equals(string(entry.getValue().getAsJsonObject(), "facebookId"))) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String addUser(String email, String password, String facebookId) {
        String uid = randomString(28);
        JsonObject user = new JsonObject();
        user.addProperty("email", email == null ? null : email.toLowerCase(Locale.ROOT));
        user.addProperty("password", password);
        user.add("token", JsonNull.INSTANCE);
        user.addProperty("facebookId", facebookId);
        users().add(uid, user);
        return uid;
    }

    /** A sign-in issues a new ID token. */
    private Task<AuthResult> signIn(String uid) {
        issueToken(user(uid), true);
        state.addProperty("currentUid", uid);
        save();
        notifyListeners();
        return Tasks.forResult(result(uid));
    }

    private static void issueToken(JsonObject user, boolean firstOfSignIn) {
        String token = randomString(40);
        user.addProperty("token", token);
        if (firstOfSignIn || !user.has("tokens") || !user.get("tokens").isJsonArray()) user.add("tokens", new JsonArray());
        user.getAsJsonArray("tokens").add(token);
    }

    private AuthResult result(String uid) {
        FirebaseUser user = new FirebaseUser(this, uid);
        return () -> user;
    }

    /** What Facebook's server says about the access token, or null for a token it does not know. */
    private JsonObject facebookProfile(AuthCredential credential) {
        File facebook = new File(dir, "facebook.json");
        if (!facebook.exists()) {
            return null;
        }
        JsonElement profile = read(facebook).get(credential.accessToken);
        return profile != null && profile.isJsonObject() ? profile.getAsJsonObject() : null;
    }

    private static String randomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return result.toString();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static FirebaseAuthException invalidEmail() {
        return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthException invalidCredential() {
        return new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                "The supplied auth credential is malformed or has expired.");
    }

    // ---- listeners and the file ----

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private static JsonObject read(File source) {
        try (Reader in = new InputStreamReader(Files.newInputStream(source.toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + source, e);
        }
    }

    /** Written to a temporary file and renamed, so a reader never sees half a file. */
    private void save() {
        try {
            File temporary = File.createTempFile("auth", ".tmp", dir);
            try (Writer out = new OutputStreamWriter(Files.newOutputStream(temporary.toPath()), StandardCharsets.UTF_8)) {
                new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(state, out);
            }
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }
}
