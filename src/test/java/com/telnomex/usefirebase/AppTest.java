/*
 * Robolectric tests that drive each screen through its views and check toasts, started intents and
 * the stubs' in-memory database and storage. Helpers start an activity, set its fields and click,
 * then advance the main looper, since task completion listeners are posted there. value() reads a
 * database path synchronously because the stubbed listeners fire at once. Started intents queue on
 * the application shadow and next() takes them in order, so a test that starts screens must
 * consume or check their intents in that same order.
 */
package com.telnomex.usefirebase;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.widget.*;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The same file the activities use for the signed-in username.
     */
    private final File me = new File(getApplication().getFilesDir(), "username.txt");

    @Test
    public void startsTheLauncherFromTheManifest() {
        Intent launch = getApplication().getPackageManager().getLaunchIntentForPackage("com.telnomex.usefirebase");
        // The launcher activity named in the manifest is SignUp.
        assertEquals(SignUp.class.getName(), launch.getComponent().getClassName());
        assertTrue(start(SignUp.class, launch).findViewById(R.id.signUp).isShown());
    }

    @Test
    public void signUpChecksFieldsAndTakenNamesThenRegisters() {
        // An empty email alone triggers the required-fields toast.
        signUp("", "ann", "pw");
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());
        // Creating ghost@x first makes SignUp's account creation fail, and usersList/ghost must
        // then stay absent.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ghost@x", "pw");
        signUp("ghost@x", "ghost", "pw");
        assertTrue(ShadowToast.showedToast("Signed up failed"));
        assertNull(value("usersList/ghost"));

        // A dot in the name is rejected as an invalid username.
        signUp("dot@x", "d.t", "pw");
        assertEquals("Invalid username!", ShadowToast.getTextOfLatestToast());
        SignUp ann = signUp("ann@x", "ann", "pw");
        assertTrue(ShadowToast.showedToast("Sign up successful!"));
        // Background resource ids tell which field is flagged; a successful sign-up leaves the
        // username field plain.
        assertEquals(R.drawable.ic_input_bg, shadowOf(ann.username.getBackground()).getCreatedFromResId());
        // The entry holds the email and the uid that the stub auth gave the newest account.
        assertEquals(Map.of("email", "ann@x", "userId", FirebaseAuth.getInstance().getUid()), value("usersList/ann"));
        assertEquals("ann", Traffic.getData(me));
        opened(uCanLoginNow.class);

        // A taken name flags only the username field and leaves ann's stored email unchanged.
        SignUp taken = signUp("new@x", "ann", "pw");
        assertEquals(R.drawable.ic_input_error_bg, shadowOf(taken.username.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_input_bg, shadowOf(taken.email.getBackground()).getCreatedFromResId());
        assertEquals("ann@x", value("usersList/ann/email"));
    }

    @Test
    public void passwordToggleShowsAndHides() {
        SignUp screen = start(SignUp.class, null);
        // The first click unmasks the password and hides the cut line; the second click masks it
        // and shows the line again.
        for (boolean masked : new boolean[]{false, true}) {
            screen.visibleBtn.performClick();
            assertEquals(masked, screen.password.getTransformationMethod() instanceof PasswordTransformationMethod);
            assertEquals(masked, screen.findViewById(R.id.SignUpCutLine).isShown());
        }
    }

    @Test
    public void bothLoginButtonsOpenLogin() {
        // The two screens each queue one Login intent, which are checked in turn below.
        Activity signUp = start(SignUp.class, null), loginNow = start(uCanLoginNow.class, null);
        signUp.findViewById(R.id.fromSignUpToLoginBtn).performClick();
        loginNow.findViewById(R.id.gologinBtn).performClick();
        opened(Login.class);
        opened(Login.class);
        assertTrue(signUp.isFinishing() && loginNow.isFinishing());
    }

    @Test
    public void loginSavesTheAccountsUsernameAndOpensTheInbox() {
        signUp("bea@x", "bea", "pw1");
        signUp("cal@x", "cal", "pw2");
        // An empty email stops before any sign-in.
        login("", "pw1");
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());
        // bea's email with cal's password fails sign-in.
        login("bea@x", "pw2");
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        // The two sign-ups each queued a uCanLoginNow intent. Once both are drained, the null
        // shows that the failed logins started nothing.
        next();
        next();
        assertNull(next());
        // A correct login finishes the screen, stores bea and opens the inbox.
        assertTrue(login("bea@x", "pw1").isFinishing());
        assertEquals("bea", Traffic.getData(me));
        opened(Inbox.class);
    }

    @Test
    public void composeSendsToExistingUsersOnly() {
        // gus is the sender. hal's entry holds only an email, which is enough for the existence
        // check.
        Traffic.storeData(me, "gus");
        FirebaseDatabase.getInstance().getReference("usersList/hal/email").setValue("hal@x");
        Compose screen = start(Compose.class, null);
        // Empty text is refused before any lookup.
        send(screen, "hal", "");
        assertEquals("All fields are required!", ShadowToast.getTextOfLatestToast());
        // An unknown name and an invalid one are both refused without creating an entry.
        send(screen, "nobody", "hi");
        send(screen, "d.t", "hi");
        assertNull(value("usersList/nobody"));

        // With an image picked, the upload and the write both run, creating the first item in
        // hal's inbox.
        send(pickImage(screen), "hal", "hi");
        // Push keys aren't known in advance, so the single item is taken as the first value.
        Map<?, ?> item = (Map<?, ?>) ((Map<?, ?>) value("usersList/hal/inbox")).values().iterator().next();
        // image is compared with itself because its URL is random; the other fields must match
        // exactly, with no extra keys.
        assertEquals(Map.of("usernameSource", "gus", "messageContent", "hi", "image", item.get("image")), item);
        // The download URL is a file URI under the stub storage, so the upload can be found on
        // disk.
        assertTrue(new File(Uri.parse((String) item.get("image")).getPath()).exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inboxOpensEachItemOnceWithItsImage() throws Exception {
        // Registers Picasso's content provider, from which Picasso takes its context, so the image
        // can load.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Traffic.storeData(me, "ivy");
        FirebaseDatabase.getInstance().getReference("usersList/ivy/email").setValue("ivy@x");
        // Two messages to herself. Push keys grow, so in the sorted tree "hi" comes first and sits
        // at row 0.
        for (String text : new String[]{"hi", "yo"}) send(pickImage(start(Compose.class, null)), "ivy", text);
        Inbox inbox = start(Inbox.class, null);
        ListView list = inbox.findViewById(R.id.inboxList);
        assertEquals(2, list.getAdapter().getCount());
        // Every row is labelled with the sender, ivy.
        assertEquals("ivy", list.getAdapter().getItem(1));

        list.performItemClick(null, 0, 0);
        Intent read = next();
        ActivityController<ReadMessage> controller = Robolectric.buildActivity(ReadMessage.class, read).setup();
        assertEquals("ivy", ((TextView) controller.get().findViewById(R.id.usernameSource)).getText().toString());
        assertEquals("hi", ((TextView) controller.get().findViewById(R.id.messageContent)).getText().toString());
        ImageView image = controller.get().findViewById(R.id.readMessageImage);
        // Polls up to 500 times, each time sleeping 10 ms of real time and then idling 10 ms of
        // looper time, about 5 s at most. This lets a load that finishes off the main thread post
        // its bitmap.
        for (int i = 0; i < 500 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        // Pausing ReadMessage is expected to delete the item and its stored file; the inbox
        // listener then drops the item from the list.
        controller.pause();
        assertNull(value("usersList/ivy/inbox/" + read.getStringExtra("itemId")));
        assertFalse(new File(Uri.parse(read.getStringExtra("image")).getPath()).exists());
        assertEquals(1, list.getAdapter().getCount());
        inbox.findViewById(R.id.composeBtn).performClick();
        opened(Compose.class);
    }

    @Test
    public void readMessageCountsDownOpensLinksAndReplies() {
        // An empty image extra means there is no image to load.
        ReadMessage screen = start(ReadMessage.class, new Intent().putExtra("usernameSource", "kim")
                .putExtra("itemId", "-8").putExtra("messageContent", "see https://a.b/c and http://d.e").putExtra("image", ""));
        TextView message = screen.findViewById(R.id.messageContent), timer = screen.findViewById(R.id.timerText);
        Spanned text = (Spanned) message.getText();
        // Only the https address gets a link span; the http one stays plain.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://a.b/c", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Clicking the link starts a chooser rather than a direct view intent.
        links[0].onClick(message);
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());

        // The countdown shows 6 after 3.5 s and turns the text #FF007A between 5.5 s and 6.5 s. It
        // finishes the screen between 6.5 s and 10.5 s.
        idle(3500);
        assertEquals("6", timer.getText().toString());
        idle(2000);
        assertNotEquals(Color.parseColor("#FF007A"), timer.getCurrentTextColor());
        idle(1000);
        assertEquals(Color.parseColor("#FF007A"), timer.getCurrentTextColor());
        assertFalse(screen.isFinishing());
        idle(4000);
        assertTrue(screen.isFinishing());

        // Reply opens Compose with the sender as recipient; the queued intent is fed straight into
        // a new Compose.
        screen.findViewById(R.id.textBackBtn).performClick();
        assertEquals("kim", ((EditText) start(Compose.class, next()).findViewById(R.id.destinationUsername)).getText().toString());
    }

    @Test
    public void trafficRoundTripsAndMissingFileGivesNull() {
        // A stored value reads back, and reading a deleted file gives null.
        Traffic.storeData(me, "value");
        assertEquals("value", Traffic.getData(me));
        assertTrue(me.delete());
        assertNull(Traffic.getData(me));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, so the layout is ready when the activity is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void opened(Class<?> screen) {
        // Consumes the next started intent and checks its target.
        assertEquals(screen.getName(), next().getComponent().getClassName());
    }

    private static void idle(long millis) {
        // Advances the main looper's virtual clock, running posted and delayed tasks as they fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Intent next() {
        // Returns and removes the oldest started intent not yet taken, or null when none is left.
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    private static SignUp signUp(String email, String username, String password) {
        SignUp screen = start(SignUp.class, null);
        screen.email.setText(email);
        screen.username.setText(username);
        screen.password.setText(password);
        screen.signUpBtn.performClick();
        // 3 s of looper time lets delayed work started by the click finish before the caller
        // checks.
        idle(3000);
        return screen;
    }

    private static Login login(String email, String password) {
        Login screen = start(Login.class, null);
        screen.email.setText(email);
        screen.password.setText(password);
        screen.findViewById(R.id.loginBtn).performClick();
        // Zero time still runs tasks already posted, such as the sign-in task's completion
        // listener.
        idle(0);
        return screen;
    }

    private static Compose pickImage(Compose screen) {
        screen.findViewById(R.id.pickImageBtn).performClick();
        // The picker intent is captured rather than launched, then answered with a file URI of a
        // project image as the pick.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/ic_input_bg.png").getAbsoluteFile())));
        return screen;
    }

    private static void send(Compose screen, String to, String text) {
        ((EditText) screen.findViewById(R.id.destinationUsername)).setText(to);
        ((EditText) screen.findViewById(R.id.messageContent)).setText(text);
        screen.findViewById(R.id.sendBtn).performClick();
        // Runs the posted completion listener of the upload chain; the database lookup itself
        // fires at once in the stub.
        idle(0);
    }

    private static Object value(String path) {
        // A one-slot array lets the anonymous listener hand back its value. It is filled only
        // because the stub listener runs before the call returns.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return value[0];
    }
}
