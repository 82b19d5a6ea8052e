package com.lanretix.cbeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanretix.cbeditor.CBEditor.CellType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each use of the editor as a user makes it: menu clicks, mouse events on the level panel,
 * dialogs answered from the test thread, the level read back through the level server.
 * One editor serves all the tests: its server holds port 8000 and its grid is static.
 */
public class CBEditorTest {
    private static CBEditor s_editor;
    private static Component s_panel;
    private static Robot s_robot;

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @BeforeClass
    public static void startEditor() throws Exception {
        CBEditor.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof CBEditor) {
                s_editor = (CBEditor) f;
            }
        }
        // The level panel is taken as the first child of the content pane; all mouse events and
        // pixel reads are relative to it.
        s_panel = s_editor.getContentPane().getComponent(0);
        s_robot = new Robot();
        // The grid is set up on the panel's first paint.
        for (int i = 0; i < 100 && level()[10].charAt(10) != 'D'; i++) {
            Thread.sleep(100);
        }
    }

    @Before
    public void clearAll() throws Exception {
        // The grid is static and shared by all tests, so each test starts from the cleared grid
        // with only the door and the bear.
        await(click("Clear All"));
    }

    /** The window, its menus, the starting grid, and every tile drawn. */
    @Test
    public void startShowsGridAndPalette() throws Exception {
        assertEquals("Candy Bear Level Editor", s_editor.getTitle());
        String menus = "";
        for (int i = 0; i < s_editor.getJMenuBar().getMenuCount(); i++) {
            menus += s_editor.getJMenuBar().getMenu(i).getText() + " ";
        }
        assertEquals("File Edit Test Help ", menus);
        String[] level = level();
        assertEquals('D', level[10].charAt(10));
        assertEquals('P', level[10].charAt(14));

        Color grid = new Color(83, 157, 208);
        Color strip = new Color(230, 204, 179);
        boolean drawn = false;
        for (int t = 0; t < 50 && !drawn; t++) {
            Thread.sleep(100);
            // A cell still in the grid colour has no tile drawn on it; the door is at 10, 10 and
            // the bear at 14, 10.
            drawn = !grid.equals(pixel(center(10), center(10))) && !grid.equals(pixel(center(14), center(10)));
            for (int i = 0; i < 16; i++) {
                drawn &= !strip.equals(pixel(paletteX(i) + cs() / 2, paletteY()));
            }
        }
        assertTrue("door, bear and 16 palette tiles drawn", drawn);
    }

    /** A click on the palette frames the tile, and placing uses it. */
    @Test
    public void pickTileFromPalette() throws Exception {
        pick(CellType.CRATE);
        // Two pixels left of the crate tile, where the selection frame is drawn in black.
        int x = paletteX(paletteIndex(CellType.CRATE)) - 2;
        boolean framed = false;
        for (int t = 0; t < 50 && !framed; t++) {
            Thread.sleep(100);
            framed = Color.BLACK.equals(pixel(x, paletteY()));
        }
        assertTrue("crate framed", framed);
        press(1, 1);
        assertEquals('@', level()[1].charAt(1));
    }

    /** Pressing places the tile, pressing again empties it. */
    @Test
    public void placeAndRemoveTile() throws Exception {
        pick(CellType.BRICK);
        press(2, 3);
        assertEquals('*', level()[3].charAt(2));
        press(2, 3);
        assertEquals(' ', level()[3].charAt(2));
    }

    /** Dragging paints every cell passed, but not over the door. */
    @Test
    public void paintByDragging() throws Exception {
        pick(CellType.LADDER);
        press(7, 10);
        for (int x = 8; x <= 12; x++) {
            drag(x, 10);
        }
        // Cells 7 to 12 of row 10: ladders everywhere except the door at 10.
        assertEquals("|||D||", level()[10].substring(7, 13));
    }

    /** File > Open... shows the level read from the file and adds it to the recent list. */
    @Test
    public void openLevel() throws Exception {
        File file = levelFile("open.txt", '#');
        CountDownLatch done = click("Open...");
        choose(file);
        await(done);
        // split drops the trailing empty string, so the file's last newline does not count as a
        // line.
        assertArrayEquals(Files.readString(file.toPath()).split("\n"), level());
        assertTrue(String.join(",", Prefs.getRecentFiles()).contains(file.getPath()));
    }

    /** File > Open Recent... lists the recent files and opens the one chosen. */
    @Test
    public void openRecentLevel() throws Exception {
        // Cleared first so the combo holds exactly the two files added here, oldest first.
        Prefs.clearRecent();
        File first = levelFile("first.txt", '*');
        File second = levelFile("second.txt", '-');
        Prefs.addToRecent(first);
        Prefs.addToRecent(second);
        CountDownLatch done = click("Open Recent...");
        JDialog dialog = dialog();
        JComboBox combo = find(dialog, JComboBox.class);
        assertEquals(2, combo.getItemCount());
        assertEquals("first.txt", combo.getItemAt(0));
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(1));
        pressButton(dialog, "OK");
        await(done);
        assertArrayEquals(Files.readString(second.toPath()).split("\n"), level());
    }

    /** File > Clear Recent empties the list after the confirm; Cancel keeps it. */
    @Test
    public void clearRecentFiles() throws Exception {
        Prefs.addToRecent(levelFile("recent.txt", '*'));
        CountDownLatch done = click("Clear Recent");
        answer("Cancel");
        await(done);
        assertTrue(Prefs.getRecentFiles().length > 0);
        done = click("Clear Recent");
        answer("Clear Recent");
        await(done);
        assertEquals(0, Prefs.getRecentFiles().length);
    }

    /** File > Save As... writes the grid, 19 lines of 28 characters. */
    @Test
    public void saveLevel() throws Exception {
        pick(CellType.CANDY);
        press(0, 0);
        File file = new File(m_folder.getRoot(), "saved.txt");
        CountDownLatch done = click("Save As...");
        choose(file);
        await(done);
        String[] saved = Files.readString(file.toPath()).split("\n");
        assertArrayEquals(level(), saved);
        assertEquals('G', saved[0].charAt(0));
    }

    /** Saving over an existing file asks first; Cancel leaves it as it was. */
    @Test
    public void saveOverExistingFileCancelled() throws Exception {
        File file = levelFile("existing.txt", '#');
        String before = Files.readString(file.toPath());
        CountDownLatch done = click("Save As...");
        choose(file);
        // The answer must come before await: the confirm is modal inside the menu action, so the
        // latch opens only once the dialog is answered.
        assertTrue(answer("Cancel").startsWith("Save over existing file?"));
        await(done);
        assertEquals(before, Files.readString(file.toPath()));
    }

    /** Quit, or closing the window, with unsaved changes asks, and Cancel keeps the window. */
    @Test
    public void quitWithUnsavedChangesCancelled() throws Exception {
        pick(CellType.BRICK);
        press(5, 5);
        CountDownLatch done = click("Quit");
        assertTrue(answer("Cancel").startsWith("You have not saved"));
        await(done);
        // invokeLater, not invokeAndWait, because the close handler blocks on its modal confirm
        // until answer below presses Cancel.
        SwingUtilities.invokeLater(() -> s_editor.dispatchEvent(new WindowEvent(s_editor, WindowEvent.WINDOW_CLOSING)));
        answer("Cancel");
        assertTrue(s_editor.isShowing());
    }

    /** Edit > Toggle Editor Size switches the kept cell size between 20 and 40, and the window with it. */
    @Test
    public void toggleEditorSize() throws Exception {
        int before = s_editor.getCellSize();
        await(click("Toggle Editor Size"));
        // 60 minus the size swaps 20 and 40, e.g. 20 gives 40.
        assertEquals(60 - before, Prefs.getInt("editor-size", 0));
        assertEquals(60 - before, s_editor.getCellSize());
        // The window is 28 cells wide plus one pixel, e.g. 28 * 40 + 1 = 1121.
        awaitWidth(28 * (60 - before) + 1);
        await(click("Toggle Editor Size"));
        assertEquals(before, s_editor.getCellSize());
        awaitWidth(28 * before + 1);
    }

    /** Edit > Clear All leaves only the door and the bear. */
    @Test
    public void clearAllLeavesDoorAndBear() throws Exception {
        pick(CellType.BRICK);
        press(3, 3);
        await(click("Clear All"));
        String cells = String.join("", level());
        // 28 * 19 = 532 cells, all empty but the door and the bear: 530.
        assertEquals(28 * 19 - 2, cells.chars().filter(c -> c == ' ').count());
        // In the joined rows, cell x, y is at index y * 28 + x, e.g. 10, 10 is 290.
        assertEquals(10 * 28 + 10, cells.indexOf('D'));
        assertEquals(10 * 28 + 14, cells.indexOf('P'));
    }

    /** The Clear with ... items fill every cell but the door and the bear. */
    @Test
    public void clearWithCellType() throws Exception {
        String[] items = { "Clear with blocks", "Clear with solid blocks", "Clear with ladders", "Clear with bars" };
        char[] chars = { '*', '#', '|', '-' };
        for (int i = 0; i < items.length; i++) {
            await(click(items[i]));
            String cells = String.join("", level());
            // Copied into a local so the lambda below can capture it.
            char fill = chars[i];
            assertEquals(items[i], 28 * 19 - 2, cells.chars().filter(c -> c == fill).count());
            assertEquals('D', cells.charAt(10 * 28 + 10));
            assertEquals('P', cells.charAt(10 * 28 + 14));
        }
    }

    /** Test > Verify Level says the level is ok when the bear reaches every candy. */
    @Test
    public void verifyLevelOk() throws Exception {
        pick(CellType.CANDY);
        press(20, 18);
        assertEquals("Level is ok.", verify());
    }

    /** Verify Level's other messages: no candy at all, and a candy out of the bear's reach. */
    @Test
    public void verifyLevelFindsMissingAndUnreachableCandy() throws Exception {
        assertTrue(verify().startsWith("Level does not have any candy!"));
        pick(CellType.CANDY);
        press(20, 18);
        press(2, 3);
        // The message gives x first, then y.
        assertEquals("Can't reach candy at coordinate 2, 3!", verify());
    }

    /** Help > About, Testing Help and Tips each show their message. */
    @Test
    public void helpMessages() throws Exception {
        CountDownLatch done = click("About");
        assertTrue(answer("OK").contains("version 1.1"));
        await(done);
        done = click("Testing Help");
        String address = s_editor.getAddress();
        assertFalse(address.isEmpty());
        assertTrue(answer("OK").contains("set the IP address to: " + address));
        await(done);
        done = click("Tips");
        assertTrue(answer("OK").contains("exactly one bear and one door"));
        await(done);
    }

    /** The level server returns the grid as it is now. */
    @Test
    public void serveLevel() throws Exception {
        pick(CellType.SOLID_BRICK);
        press(27, 18);
        String[] level = level();
        assertEquals(19, level.length);
        for (String line : level) {
            assertEquals(28, line.length());
        }
        assertEquals('#', level[18].charAt(27));
    }

    /** At most 50 bunnies, 50 crates (also when dragging) and 100 moving bricks. */
    @Test
    public void tileCaps() throws Exception {
        pick(CellType.BUNNY);
        for (int i = 0; i < 51; i++) {
            // 51 presses fill row 0 and 22 cells of row 1; the last is one over the cap. The rows
            // used here, 4 to 7 and 12 to 13, all stay clear of row 10 with the door and the bear.
            press(i % 28, i / 28);
        }
        pick(CellType.MOVING_BRICK_LEFT);
        for (int i = 0; i < 101; i++) {
            press(i % 28, 4 + i / 28);
        }
        pick(CellType.CRATE);
        press(0, 12);
        // One press and 55 drags cover 56 cells in rows 12 and 13, six over the crate cap.
        for (int i = 1; i < 56; i++) {
            drag(i % 28, 12 + i / 28);
        }
        String cells = String.join("", level());
        assertEquals(50, cells.chars().filter(c -> c == 'E').count());
        assertEquals(100, cells.chars().filter(c -> c == '<').count());
        assertEquals(50, cells.chars().filter(c -> c == '@').count());
    }

    /** Placing a bear or a door moves it; the eraser empties a cell. */
    @Test
    public void oneBearOneDoorAndEraser() throws Exception {
        pick(CellType.BEAR);
        press(3, 3);
        pick(CellType.DOOR);
        press(4, 4);
        String cells = String.join("", level());
        assertEquals(3 * 28 + 3, cells.indexOf('P'));
        // indexOf equal to lastIndexOf shows there is exactly one bear.
        assertEquals(3 * 28 + 3, cells.lastIndexOf('P'));
        assertEquals(4 * 28 + 4, cells.indexOf('D'));
        assertEquals(4 * 28 + 4, cells.lastIndexOf('D'));
        pick(CellType.LADDER);
        press(6, 6);
        pick(CellType.ERASER);
        press(6, 6);
        assertEquals(' ', level()[6].charAt(6));
    }

    private static int cs() {
        return s_editor.getCellSize();
    }

    /** The pixel at the middle of grid cell number {@code cell} along either axis. */
    private static int center(int cell) {
        // E.g. with a cell size of 20, cell 10 is at pixel 210.
        return cell * cs() + cs() / 2;
    }

    private static int paletteX(int index) {
        // Tiles start half a cell in and are spaced a cell and a half apart; with a cell size of
        // 20, index 2 is at 10 + 2 * 30 = 70.
        return cs() / 2 + index * (3 * cs() / 2);
    }

    private static int paletteY() {
        // Below the 19 grid rows; with a cell size of 20, this is 410.
        return 20 * cs() + cs() / 2;
    }

    private static String[] level() throws Exception {
        // The editor's server on port 8000 returns the current grid as lines split on newlines.
        try (InputStream in = new URL("http://localhost:8000/cblevel.txt").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        }
    }

    private File levelFile(String name, char fill) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int y = 0; y < 19; y++) {
            // Row 10 is 10 fills, "D   P" and 13 fills, 28 in all, with the door at 10 and the
            // bear at 14 as in the starting grid.
            text.append(y == 10 ? String.valueOf(fill).repeat(10) + "D   P" + String.valueOf(fill).repeat(13) : String.valueOf(fill).repeat(28)).append('\n');
        }
        // newFile fails if the name is already taken in this test's folder.
        File file = m_folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static Color pixel(int x, int y) throws Exception {
        Point p = s_panel.getLocationOnScreen();
        return s_robot.getPixelColor(p.x + x, p.y + y);
    }

    private static void mouse(int id, int x, int y) throws Exception {
        // invokeAndWait so the panel's handler has finished before the level is read back; the
        // event is a single left-button event with no modifiers.
        SwingUtilities.invokeAndWait(() -> s_panel.dispatchEvent(
            new MouseEvent(s_panel, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    private static void press(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, center(x), center(y));
    }

    private static void drag(int x, int y) throws Exception {
        mouse(MouseEvent.MOUSE_DRAGGED, center(x), center(y));
    }

    /** The tile's place in the palette, which leaves out EMPTY and INVALID. */
    private static int paletteIndex(CellType type) {
        // Counts the types declared before the one given, skipping EMPTY and INVALID, so the index
        // follows the declaration order of CellType.
        int index = 0;
        for (CellType ct : CellType.values()) {
            if (ct == type) {
                break;
            }
            if (ct != CellType.EMPTY && ct != CellType.INVALID) {
                index++;
            }
        }
        return index;
    }

    private static void pick(CellType type) throws Exception {
        // Half a cell right of the tile's left edge, inside the tile.
        mouse(MouseEvent.MOUSE_CLICKED, paletteX(paletteIndex(type)) + cs() / 2, paletteY());
    }

    /** Clicks the menu item on the event thread; the latch opens once its action has returned. */
    private static CountDownLatch click(String label) {
        CountDownLatch done = new CountDownLatch(1);
        for (int i = 0; i < s_editor.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = s_editor.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                JMenuItem item = menu.getItem(j);
                // Every item with this label is clicked; the latch opens on the first action to
                // return.
                if (item.getText().equals(label)) {
                    SwingUtilities.invokeLater(() -> {
                        item.doClick(0);
                        done.countDown();
                    });
                }
            }
        }
        return done;
    }

    private static void await(CountDownLatch done) throws Exception {
        assertTrue("menu action returned", done.await(10, TimeUnit.SECONDS));
    }

    /** The X server's answer to an earlier resize may arrive late and undo a later one for a while. */
    private static void awaitWidth(int width) throws Exception {
        // Up to 100 checks 50 ms apart, about 5 s.
        for (int t = 0; t < 100 && s_editor.getWidth() != width; t++) {
            Thread.sleep(50);
        }
        assertEquals(width, s_editor.getWidth());
    }

    private static String verify() throws Exception {
        CountDownLatch done = click("Verify Level");
        String message = answer("OK");
        await(done);
        return message;
    }

    private static JDialog dialog() throws Exception {
        // Returns the first showing dialog; option panes and file choosers both show in one. Gives
        // up after about 10 s.
        for (int t = 0; t < 100; t++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Answers the showing option dialog with the named button and returns its message. */
    private static String answer(String button) throws Exception {
        JDialog dialog = dialog();
        // String.valueOf turns a null message into "null" rather than throwing.
        String message = String.valueOf(find(dialog, JOptionPane.class).getMessage());
        pressButton(dialog, button);
        return message;
    }

    private static void pressButton(Container c, String text) throws Exception {
        AbstractButton found = null;
        for (AbstractButton b : findAll(c, AbstractButton.class)) {
            // The last button with this text is the one pressed.
            if (text.equals(b.getText())) {
                found = b;
            }
        }
        // Copied so the lambda captures a variable that is not reassigned.
        AbstractButton button = found;
        SwingUtilities.invokeAndWait(() -> button.doClick(0));
    }

    private static void choose(File file) throws Exception {
        JFileChooser chooser = find(dialog(), JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            // Approving closes the chooser as if the user had pressed its approve button.
            chooser.approveSelection();
        });
    }

    private static <T> T find(Container c, Class<T> type) {
        // Throws if the container holds nothing of this type.
        return findAll(c, type).get(0);
    }

    /**
     * Depth first in component order, so nested components come right after their parent.
     */
    private static <T> java.util.List<T> findAll(Container c, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }
}
