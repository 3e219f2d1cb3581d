/*
 * Builds the theme gallery and the preview activity and checks the data they show, the selection
 * they share and the activities each button opens. The gallery's selected position is a static
 * field that the preview reads, so the second test sets it directly.
 */
package lanlaro.randy.rankin.lovecallerscreencolorcallerscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The theme gallery, and the preview that applies a theme. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndThemeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void galleryListsBundledThenDownloadedThumbsAndOpensTheTappedTheme() {
        // An empty folder under fram_thumb in app storage counts as one downloaded theme.
        File downloaded = new File(app.getFilesDir(), "fram_thumb/extra");
        assertTrue(downloaded.mkdirs());
        RAN_RADKY_FrameActivity gallery = Robolectric.buildActivity(RAN_RADKY_FrameActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.PipGrid);
        assertTrue("the grid has room for its cells", grid.getChildCount() > 0);
        ListAdapter cells = grid.getAdapter();
        // The bundled thumbnails and the one downloaded folder together make 7 cells.
        assertEquals(7, cells.getCount());
        assertEquals("assets://fram_thumb/thumb0.jpg", ((RAN_RADKY_FrameModel) cells.getItem(0)).FramePath);
        // The downloaded theme comes last and points at thumb.jpg inside its folder.
        assertEquals("file://" + downloaded + "/thumb.jpg", ((RAN_RADKY_FrameModel) cells.getItem(6)).FramePath);

        // Tapping cell 4 stores 4 as the static selection and opens the preview.
        cells.getView(4, null, grid).performClick();
        assertEquals(4, RAN_RADKY_FrameActivity.selected);
        assertEquals(RAN_RADKY_Theme_Activity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

        // Back opens the main screen explicitly and finishes the gallery.
        gallery.findViewById(R.id.btnBack).performClick();
        assertEquals(RAN_RADKY_MainActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void previewPlaysTheSelectedVideoAndTheButtonAppliesIt() throws Exception {
        RAN_RADKY_FrameActivity.selected = 3;
        RAN_RADKY_Theme_Activity preview = Robolectric.buildActivity(RAN_RADKY_Theme_Activity.class).setup().get();
        // Position 3 plays raw resource theme3 through its android.resource URI.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.theme3,
                shadowOf((VideoView) preview.findViewById(R.id.img)).getVideoPath());
        // Opening the resource proves that theme3 exists, since the call throws if it does not.
        app.getResources().openRawResource(R.raw.theme3).close();

        preview.findViewById(R.id.theme_btn).performClick();
        // Default -1 tells an unset value apart from a stored 3.
        assertEquals(3, app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getInt("pos_theme", -1));
        Intent gallery = shadowOf(preview).getNextStartedActivity();
        assertEquals(RAN_RADKY_FrameActivity.class.getName(), gallery.getComponent().getClassName());
        // The toast text must match exactly.
        assertEquals("Theme Apply Successfully", ShadowToast.getTextOfLatestToast());

        // Back returns to the gallery, not to the main screen.
        preview.findViewById(R.id.back).performClick();
        assertEquals(RAN_RADKY_FrameActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }
}
