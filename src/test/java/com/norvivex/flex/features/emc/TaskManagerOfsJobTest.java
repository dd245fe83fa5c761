package com.norvivex.flex.features.emc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.MainDrawerActivity;
import com.norvivex.flex.features.FeatureJobTest;
import com.norvivex.flex.features.emc.view.TaskListFragment;
import com.norvivex.flex.features.emc.view.adapter.IssueListAdapter;

import org.junit.Test;

/**
 * The task manager's OFS back end (server flag use_ofs1=1): orders come from the PTT stand-in as Ofs messages, and
 * status changes, notes and closing go back as OfsAction.
 */
public class TaskManagerOfsJobTest extends FeatureJobTest {

    @Override
    protected String aliceFlags() {
        return "allow_cad=1";
    }

    @Override
    protected String serverFlags() {
        // the order line follows the server flags in the users file
        return "allow_cad=1 use_ofs1=1\n@order 7 alice,bob s=Check_the_gate d=North_gate p=High\n@order 8 alice s=Read_the_meter"
                + "\n@order 9 bob s=Bob_only";
    }

    @Test
    public void ordersArriveAreAcceptedNotedAndClosed() throws Exception {
        MainDrawerActivity main = mainScreen();
        EmcFeature emc = feature(EmcFeature.class);
        assertTrue(emc.getManager() instanceof OfsManager);
        await(() -> emc.getManager().getIssueById(7) != null && emc.getManager().getIssueById(8) != null);
        assertEquals("Check the gate", emc.getManager().getIssueById(7).getSubject());
        assertEquals(R.string.redmine_status_new, emc.getManager().getIssueById(7).getStatusName());
        // the list screen lists alice's orders, not bob's
        open(main, EmcFeature.class);
        TaskListFragment list = (TaskListFragment) content(main);
        IssueListAdapter rows = (IssueListAdapter) ((RecyclerView) list.requireView().findViewById(R.id.emc_task_list)).getAdapter();
        await(() -> rows.getItemCount() == 2);
        assertEquals("Read the meter", rows.getIssueById(8).getOrder().getSubject());
        assertNull(rows.getIssueById(9));

        emc.getManager().updateOrderStatus(7, R.string.redmine_status_in_progress, "on my way");
        await(() -> emc.getManager().getIssueById(7).getStatusName() == R.string.redmine_status_in_progress
                && "alice: on my way".equals(emc.getManager().getIssueById(7).getNotes()));

        // closing (OFS offers no closing by tag: EmcFeature registers no NFC/QR listener on this back end)
        emc.getManager().updateOrderStatus(7, R.string.redmine_status_closed, null);
        // done: the order leaves the list
        await(() -> emc.getManager().getIssueById(7) == null && rows.getItemCount() == 1 && rows.getIssueById(7) == null);
    }
}
