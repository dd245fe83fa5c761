package com.norvivex.flex.features.history_list;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.protobuf.ByteString;
import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.history_list.model.HistoryEntry;
import com.norvivex.flex.features.history_list.view.adapter.HistoryListAdapter;
import com.norvivex.flex.features.history_list.view.adapter.SwipeDeleteCallback;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.user.UserManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The call history from the recorder stand-in (part of the gateway stand-in): list, replay, delete by swipe. */
public class HistoryJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_h=1 max_list_len=50";
    }

    @Override
    protected String serverFlags() {
        return "allow_history_replay=1 recorder_server=" + gatewayUrl() + "/ recorder_key=rec-key";
    }

    /** Two recent calls of alice on this PTT server (the recorder's server id is the PTT port), and the first one's audio. */
    private void recordCalls() throws Exception {
        File rec = new File(tmp.getRoot(), "gateway/recorder");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        String calls = "[{\"call_id\":21,\"server_id\":" + ptt.getPort() + ",\"call_type\":1,\"begin\":\"" + f.format(new Date(now - 120000))
                + "\",\"length\":6000,\"missed\":false,\"emergency\":false,\"sender\":{\"id\":12,\"name\":\"bob\"},\"user\":{\"id\":11,\"name\":\"alice\"}},"
                + "{\"call_id\":22,\"server_id\":" + ptt.getPort() + ",\"call_type\":0,\"begin\":\"" + f.format(new Date(now - 60000))
                + "\",\"length\":3000,\"missed\":false,\"emergency\":false,\"channel\":{\"id\":1,\"name\":\"Dispatch\"},"
                + "\"sender\":{\"id\":11,\"name\":\"alice\"},\"listeners_changes\":[{\"user\":{\"id\":12,\"name\":\"bob\"}}]}]";
        Files.write(new File(rec, "calls.json").toPath(), calls.getBytes(StandardCharsets.UTF_8));
        File audio = new File(rec, "audio/" + ptt.getPort());
        audio.mkdirs();
        NorvivexProto.TAMessage.Builder m = NorvivexProto.TAMessage.newBuilder().setMsgId(21).setSenderId(BOB).setUserId(ALICE)
                .setEventType(NorvivexProto.TAMessage.Type.IndividualHistoryAnswerd).setAudioLen(100).setTimestamp(now - 120000);
        for (int i = 0; i < 100; i++) {
            m.addAudio(NorvivexProto.AudioPacket.newBuilder().setPacket(ByteString.copyFrom(new byte[]{(byte) 0x80, (byte) i, 1, 2})));
        }
        Files.write(new File(audio, "21.opus").toPath(), m.build().toByteArray());
    }

    private static RecyclerView list(Fragment f) {
        RecyclerView list = f.requireView().findViewById(R.id.history_listv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    @Test
    public void callsAreListedReplayedAndDeletedBySwipe() throws Exception {
        // bob, the other side of the recorded call, is on line (the replay names him)
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null);
            recordCalls();
            MainDrawerActivity main = mainScreen();
            Fragment f = open(main, HistoryListFeature.class);
            await(() -> list(f).getAdapter().getItemCount() == 2);
            HistoryListAdapter adapter = (HistoryListAdapter) list(f).getAdapter();

            // newest first: the group call, then bob's call to alice; tapping play downloads the recording and plays it
            list(f).getChildAt(1).findViewById(R.id.playImage).performClick();
            HistoryEntry played = feature(HistoryListFeature.class).manager.getPresenter().getHistoryEntry();
            assertEquals(21, played.getPlayable().getCallId());
            await(() -> played.getPlayable().getLoaded());
            await(() -> played.getPlayable().getPlaying());

            RecyclerView.ViewHolder row = list(f).findViewHolderForAdapterPosition(0);
            new SwipeDeleteCallback(adapter).onSwiped(row, ItemTouchHelper.LEFT);
            idle();
            assertEquals(1, adapter.getItemCount());
        }
    }

    @Test
    public void firstLoadListsOnlyAlicesCalls() throws Exception {
        recordCalls();
        // a third recorded call on the same server, between two other users: bob and carol (13)
        File calls = new File(tmp.getRoot(), "gateway/recorder/calls.json");
        String json = new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String other = ",{\"call_id\":23,\"server_id\":" + ptt.getPort() + ",\"call_type\":1,\"begin\":\""
                + fmt.format(new Date(System.currentTimeMillis() - 30000)) + "\",\"length\":4000,\"missed\":false,\"emergency\":false,"
                + "\"sender\":{\"id\":12,\"name\":\"bob\"},\"user\":{\"id\":13,\"name\":\"carol\"}}]";
        Files.write(calls.toPath(), (json.substring(0, json.lastIndexOf(']')) + other).getBytes(StandardCharsets.UTF_8));

        // the first load (nothing cached yet) lists alice's two calls only, not bob's call to carol
        Fragment f = open(mainScreen(), HistoryListFeature.class);
        await(() -> list(f).getAdapter().getItemCount() >= 2);
        idle();
        assertEquals("calls listed for alice", 2, list(f).getAdapter().getItemCount());
    }

    @Test
    public void callsBegunAtTheSameTimeAreAllListed() throws Exception {
        recordCalls();
        // bob also called alice at the very moment the group call began
        File calls = new File(tmp.getRoot(), "gateway/recorder/calls.json");
        String json = new String(Files.readAllBytes(calls.toPath()), StandardCharsets.UTF_8);
        int at = json.indexOf("\"begin\":\"", json.indexOf("\"call_id\":22"));
        String begin = json.substring(at, json.indexOf('"', at + 9) + 1);
        String same = ",{\"call_id\":24,\"server_id\":" + ptt.getPort() + ",\"call_type\":1," + begin
                + ",\"length\":2000,\"missed\":false,\"emergency\":false,"
                + "\"sender\":{\"id\":12,\"name\":\"bob\"},\"user\":{\"id\":11,\"name\":\"alice\"}}]";
        Files.write(calls.toPath(), (json.substring(0, json.lastIndexOf(']')) + same).getBytes(StandardCharsets.UTF_8));

        Fragment f = open(mainScreen(), HistoryListFeature.class);
        await(() -> list(f).getAdapter().getItemCount() >= 2);
        idle();
        assertEquals("calls listed for alice", 3, list(f).getAdapter().getItemCount());
    }
}
