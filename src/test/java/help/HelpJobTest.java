package help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.dialog.BrowserAt;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;

/** Job 7: the start page's help menu (shown in Korean) opens the help index, and an entry its page; the first zip tapped in the browser opens the zip guide. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class HelpJobTest {

    @Test
    public void helpMenuOpensTheIndexAndAPageOfIt() throws Exception {
        StartPageJobTest.host();
        StartPageActivity page = StartPageJobTest.startPage();
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_help));
        Intent index = shadowOf(page).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), index.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, index).setup().get();
        ExpandableListView list = help.findViewById(R.id.listview);
        until("index loaded", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        View tools = groups.getGroupView(1, false, null, list);
        assertEquals("도구", ((TextView) tools.findViewById(R.id.help_grpname)).getText().toString());
        assertEquals(3, groups.getChildrenCount(1));

        list.expandGroup(1);
        int recycleBin = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(groups.getChildView(1, 0, false, null, list), recycleBin, 0);
        Intent shown = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpDetailActivity.class.getName(), shown.getComponent().getClassName());

        HelpDetailActivity detail = Robolectric.buildActivity(HelpDetailActivity.class, shown).setup().get();
        assertEquals("휴지통", detail.getTitle().toString());
        LinearLayout content = detail.findViewById(R.id.content_layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) texts.add(((TextView) content.getChildAt(i)).getText().toString());
        }
        assertEquals(2, texts.size());
        assertTrue(texts.get(0), texts.get(0).startsWith("휴지통을 켜면"));
        assertEquals(3, content.getChildCount()); // text, divider, text
    }

    @Test
    public void firstZipTappedInTheBrowserShowsTheZipGuide() throws Exception {
        StartPageJobTest.host();
        File dir = new File(Environment.getExternalStorageDirectory(), "guide");
        dir.mkdirs();
        Files.write(new File(dir, "a.zip").toPath(), new byte[22]);
        new BrowserAt(dir).tap("a.zip");
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HelpUseGuideAct.class.getName(), shown.getComponent().getClassName());

        HelpUseGuideAct guide = Robolectric.buildActivity(HelpUseGuideAct.class, shown).setup().get();
        TextView body = guide.findViewById(R.id.body);
        until("guide loaded", () -> body.getText().length() > 0);
        assertTrue(body.getText().toString(), body.getText().toString().contains("파일 목록에서 압축 파일을 누르면 압축 풀기 창이 열립니다."));
    }
}
