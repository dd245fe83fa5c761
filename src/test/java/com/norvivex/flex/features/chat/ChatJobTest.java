package com.norvivex.flex.features.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.chat.message_list.MessageListFragment;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.TextAudioMessage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.ptt.FileServer;

/** Chat with bob through the PTT server stand-in, bob being a plain protocol client. */
public class ChatJobTest extends FeatureJobTest {
    static final int TA_MESSAGE = 33;

    @Override
    protected String aliceFlags() {
        return "max_list_len=50";
    }

    @Override
    protected String serverFlags() {
        return "status_table=[{\"tag\":\"1\",\"message\":\"On_site\"}]";
    }

    private MessageListFragment openChatWithBob(MainDrawerActivity main) throws Exception {
        IAction chat = feature(ChatFeature.class).getActions(ServiceManagers.get(UserManager.class).getUser(BOB)).get(0);
        main.handleAction(chat);
        await(() -> content(main) instanceof MessageListFragment);
        return (MessageListFragment) content(main);
    }

    private static SendMessageFragment sendPanel(MessageListFragment f) {
        return (SendMessageFragment) f.getChildFragmentManager().findFragmentById(R.id.frmSendMessage);
    }

    private static NorvivexProto.TAMessage read(Dispatcher bob) throws Exception {
        // on a thread of its own while the app's main looper runs (where the app sends)
        java.util.concurrent.FutureTask<byte[]> f = new java.util.concurrent.FutureTask<>(() -> bob.readUntil(TA_MESSAGE));
        new Thread(f).start();
        await(f::isDone);
        return NorvivexProto.TAMessage.parseFrom(f.get());
    }

    @Test
    public void textGoesToBobAndBobsAnswerIsShownAsUnread() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            MainDrawerActivity main = mainScreen();
            MessageListFragment list = openChatWithBob(main);
            SendMessageFragment send = sendPanel(list);
            ((EditText) send.requireView().findViewById(R.id.etMessage)).setText("hello bob");
            send.requireView().findViewById(R.id.btnSendMessage).performClick();
            NorvivexProto.TAMessage got = read(bob);
            assertEquals("hello bob", got.getText());
            assertEquals(BOB, got.getUserId());

            bob.send(TA_MESSAGE, NorvivexProto.TAMessage.newBuilder().setEventType(NorvivexProto.TAMessage.Type.IndividualMessage).setUserId(ALICE).setText("hi alice").setRequest(true).build());
            MessageManager messages = feature(ChatFeature.class).getMessageManager();
            await(() -> messages.getUserMessageList(BOB).size() == 2);
            assertEquals(1, messages.getUserGlobalNewCount());

            // the chat list shows the chat with bob; the message list marks what it shows
            Fragment chats = open(main, ChatFeature.class);
            ListView rows = (ListView) chats.requireView();
            await(() -> rows.getAdapter().getCount() == 1);
            TextAudioMessage answer = messages.getUserMessageList(BOB).get(0);
            messages.messageShown(answer.getMsgId());
            assertEquals(0, messages.getUserNewCount(BOB));
        }
    }

    @Test
    public void quotingAMessagePutsItIntoTheInputField() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            bob.send(TA_MESSAGE, NorvivexProto.TAMessage.newBuilder().setEventType(NorvivexProto.TAMessage.Type.IndividualMessage).setUserId(ALICE).setText("meet at gate 4").build());
            MessageManager messages = feature(ChatFeature.class).getMessageManager();
            await(() -> messages.getUserMessageList(BOB).size() == 1);
            MainDrawerActivity main = mainScreen();
            MessageListFragment list = openChatWithBob(main);

            TextAudioMessage m = messages.getUserMessageList(BOB).get(0);
            IAction quote = null;
            for (IAction a : feature(ChatFeature.class).getActions(m)) {
                if (a.getTitle() == R.string.chat_action_quote) quote = a;
            }
            quote.fire(main);
            String text = ((EditText) sendPanel(list).requireView().findViewById(R.id.etMessage)).getText().toString();
            assertTrue(text, text.contains("bob") && text.contains("meet at gate 4"));
        }
    }

    @Test
    public void aStatusMessageIsSentFromItsList() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            MainDrawerActivity main = mainScreen();
            openChatWithBob(main);
            tapMenu(main, R.id.actionStatus);
            ListView statuses = ShadowDialog.getLatestDialog().findViewById(R.id.listStatusMessages);
            shadowOf(statuses).performItemClick(0);
            assertEquals("On_site", read(bob).getText());
        }
    }

    @Test
    public void aFileGoesToBobAsAnOfferAndBobsFileIsDownloaded() throws Exception {
        FileServer files = ptt.startFiles("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ft_port_b", String.valueOf(files.getPort())).commit();
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            MainDrawerActivity main = mainScreen();
            MessageListFragment list = openChatWithBob(main);
            File picked = tmp.newFile("report.txt");
            Files.write(picked.toPath(), "shift report".getBytes());
            // the file chooser answers with the picked file
            list.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            NorvivexProto.TAMessage offer = read(bob);
            assertEquals(NorvivexProto.TAMessage.Type.FileTransfer, offer.getEventType());
            assertEquals("report.txt", offer.getFile().getFileName());

            // bob offers the same stored file back; alice's download action fetches it into Downloads
            bob.send(TA_MESSAGE, offer.toBuilder().clearMsgId().setUserId(ALICE).build());
            MessageManager messages = feature(ChatFeature.class).getMessageManager();
            await(() -> messages.getUserMessageList(BOB).size() == 2);
            TextAudioMessage fromBob = messages.getUserMessageList(BOB).get(0);
            IAction download = null;
            for (IAction a : feature(ChatFeature.class).getActions(fromBob)) {
                if (a.getTitle() == R.string.chat_action_download_file) download = a;
            }
            download.fire(main);
            await(() -> fromBob.getFileTransferState() == TextAudioMessage.FileTransferState.Downloaded);
            assertEquals("shift report", new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), fromBob.getFileName()).toPath())));
        } finally {
            files.stop();
        }
    }

    /** Taps an item of the main screen's toolbar menu (the options the current screen offers). */
    private static void tapMenu(MainDrawerActivity main, int id) {
        idle();
        assertTrue("no menu item", ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.id_toolbar)).getMenu()
                .performIdentifierAction(id, 0));
        idle();
    }
}
