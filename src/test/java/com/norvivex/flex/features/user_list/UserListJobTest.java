package com.norvivex.flex.features.user_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.IAction;
import com.norvivex.flex.features.IUsersSource;
import com.norvivex.flex.features.UserListCheckMode;
import com.norvivex.flex.features.user_book.UserBookFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.user.UserManager;
import com.norvivex.flex.service.model.User;

import org.junit.Test;

/** Users: the list from the PTT server, its search, multi-select for a group call, the contact book. */
public class UserListJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_u=1 adic=1 abcall=1";
    }

    @Override
    protected String moreUsers() throws Exception {
        return "carol " + sha1("carol-pw") + " 13\n";
    }

    private static RecyclerView list(Fragment f) {
        RecyclerView list = f.requireView().findViewById(R.id.rv_user_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvUserName)).getText().toString();
    }

    @Test
    public void usersAreListedAndSearched() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort()); Dispatcher carol = new Dispatcher(ptt.getPort(), "carol", "carol-pw")) {
            MainDrawerActivity main = mainScreen();
            Fragment f = open(main, UserListFeature.class);
            await(() -> list(f).getAdapter().getItemCount() >= 2);

            ((SearchView) f.requireView().findViewById(R.id.sw_search_field)).setQuery("car", false);
            Thread.sleep(500);
            await(() -> list(f).getAdapter().getItemCount() == 1);
            assertEquals("carol", name(list(f), 0));
        }
    }

    @Test
    public void groupCallModeCollectsTheCheckedUsers() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort()); Dispatcher carol = new Dispatcher(ptt.getPort(), "carol", "carol-pw")) {
            MainDrawerActivity main = mainScreen();
            Fragment f = open(main, UserListFeature.class);
            await(() -> list(f).getAdapter().getItemCount() >= 2);

            tapMenu(main, R.id.action_fdx_group_call);
            IUsersSource source = (IUsersSource) f;
            assertEquals(UserListCheckMode.FDX_CALL, source.getUsersCheckMode());
            RecyclerView list = list(f);
            for (int i = 0; i < list.getChildCount(); i++) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.checkUser)).performClick();
            }
            idle();
            assertEquals(2, source.getUsersFilter().size());
        }
    }

    @Test
    public void theContactBookKeepsChosenUsers() throws Exception {
        try (Dispatcher bob = new Dispatcher(ptt.getPort()); Dispatcher carol = new Dispatcher(ptt.getPort(), "carol", "carol-pw")) {
            await(() -> ServiceManagers.get(UserManager.class).getUser(BOB) != null);
            User b = ServiceManagers.get(UserManager.class).getUser(BOB);
            UserBookFeature book = feature(UserBookFeature.class);
            IAction add = book.getActions(b).get(0);
            assertEquals(R.string.add_to_contact_book, add.getTitle());
            add.fire(app);
            assertTrue(book.bookContainUser(BOB));

            MainDrawerActivity main = mainScreen();
            Fragment f = open(main, UserListFeature.class);
            tapMenu(main, R.id.switcher_contacts);
            await(() -> list(f).getAdapter().getItemCount() == 1);
            assertEquals("bob", name(list(f), 0));

            IAction remove = book.getActions(b).get(0);
            assertEquals(R.string.remove_from_contact_book, remove.getTitle());
            remove.fire(app);
            await(() -> list(f).getAdapter().getItemCount() == 0);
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
