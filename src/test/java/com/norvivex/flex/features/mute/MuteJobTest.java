package com.norvivex.flex.features.mute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.R;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.multilisten.MultiListenFeature;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.chanel.ChannelManager;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.store.StoreManager;
import com.norvivex.flex.service.managers.store.beans.MuteUser;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.Channel;
import com.norvivex.flex.service.model.User;

import org.junit.Test;

import java.util.List;

/** Mute and unmute a user or the current channel, and listen to a second channel, as actions on them. */
public class MuteJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return test.getMethodName().startsWith("listen") ? "a_mtlstn=1" : "allow_mute=1";
    }

    private static Channel channel(int id) {
        return ServiceManagers.get(ChannelManager.class).getChannel(id);
    }

    private static void fire(List<IAction> actions) {
        actions.get(0).fire(null);
    }

    @Test
    public void aUserInTheCurrentChannelIsMutedAndUnmuted() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort())) {
            // bob comes into alice's channel (both start in Dispatch)
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null
                    && ServiceManagers.get(UserManager.class).getUser(BOB).getChannel() != null
                    && ServiceManagers.get(UserManager.class).getUser(BOB).getChannel().isCurrent());
            User b = ServiceManagers.get(UserManager.class).getUser(BOB);
            MuteFeature mute = feature(MuteFeature.class);

            List<IAction> actions = mute.getActions(b);
            assertEquals(R.drawable.ic_mute_on, actions.get(0).getIcon());
            fire(actions);
            await(b::isMuted);
            assertEquals(R.drawable.ic_mute_off, mute.getActions(b).get(0).getIcon());
            fire(mute.getActions(b));
            await(() -> !b.isMuted());
        }
    }

    @Test
    public void aMuteTheServerSendsForAUserNotSignedInIsStored() throws Exception {
        // bob is not signed in, so alice's app does not know him; the server answers alice's UserState with hers
        MuteManagerImpl manager = feature(MuteFeature.class).mManager;
        assertNull(ServiceManagers.get(UserManager.class).getUser(BOB));
        ServiceManagers.get(ConnectionManager.class).sendTcpMessage(NorvivexProtocol.MessageType.UserState,
                NorvivexProto.UserState.newBuilder().addMuteUsers(BOB));
        await(() -> manager.isUserMuted(BOB));
        assertNotNull(ServiceManagers.get(StoreManager.class).getStore().query(MuteUser.class)
                .withSelection(MuteUser.getSelectionString(BOB, ALICE, manager.serverId)).get());
    }

    @Test
    public void theCurrentChannelIsMutedByTheServersAnswer() throws Exception {
        ServiceManagers.get(ChannelManager.class).joinChannel(1);
        await(() -> channel(1).isCurrent());
        MuteFeature mute = feature(MuteFeature.class);
        // only the current channel offers the action
        assertNull(mute.getActions(channel(2)));

        fire(mute.getActions(channel(1)));
        await(() -> channel(1).isMuted());
        assertEquals(R.drawable.selector_action_channel_unmute, mute.getActions(channel(1)).get(0).getIcon());
        fire(mute.getActions(channel(1)));
        await(() -> !channel(1).isMuted());
    }

    @Test
    public void listeningToASecondChannelStartsAndStops() throws Exception {
        ServiceManagers.get(ChannelManager.class).joinChannel(1);
        await(() -> channel(1).isCurrent());
        MultiListenFeature listen = feature(MultiListenFeature.class);
        assertFalse(channel(2).isListening());

        fire(listen.getActions(channel(2)));
        await(() -> channel(2).isListening());
        assertEquals(R.drawable.selector_action_multilisten_stop, listen.getActions(channel(2)).get(0).getIcon());
        fire(listen.getActions(channel(2)));
        await(() -> !channel(2).isListening());
        assertTrue(channel(1).isCurrent());
    }
}
