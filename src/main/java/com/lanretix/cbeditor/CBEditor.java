/*
 * A grid level editor built on Swing, with a 28 by 19 level held in the static s_grid array of
 * CellType values. Mouse handlers on the panel edit that array, and LevelPanel paints it along
 * with a palette strip below it. The file menu reads and writes the level as text: one character
 * per cell, one line per row. The same text is served over HTTP at /cblevel.txt. Menu labels are
 * bound to public no-argument methods by reflection. The bunny, crate and moving-brick counters
 * must track every grid change so that the per-type caps hold.
 */
package com.lanretix.cbeditor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Main window, and the ActionListener for every menu item. It holds the selected palette tool, the
 * type a drag paints, and the saved flag that doQuit checks before exiting.
 */
public class CBEditor extends JFrame implements ActionListener {
    /**
     * Size in pixels of each source image. Every drawImage call scales a 20 by 20 source square to
     * getCellSize, so the big size of 40 draws each image at double scale.
     */
    private static final int NATIVE_CELL_SIZE = 20;
    private static final int BIG_CELL_SIZE = NATIVE_CELL_SIZE * 2;
    private static final int DEFAULT_CELL_SIZE = NATIVE_CELL_SIZE;

    /**
     * The level text has GRID_HEIGHT lines of GRID_WIDTH characters, each line ended by "\n". A
     * full level is therefore 19 * 29 = 551 characters in saveAs and in LevelHandler alike.
     */
    private static final int GRID_WIDTH = 28;
    private static final int GRID_HEIGHT = 19;

    /**
     * The caps are enforced only by toggleGridEntry and the drag handler, which check them against
     * the s_ counters before placing another item of the same family.
     */
    private static final int MAX_BUNNIES = 50;
    private static final int MAX_CRATES = 50;
    private static final int MAX_MOVING_BRICKS = 100;

    /**
     * Shared by open and saveAs. It is loaded from Prefs on first use and replaced only after a
     * read or write succeeds, so a failed attempt does not move the starting folder.
     */
    private static File s_currFileChooserDir;

    /**
     * Declaration order matters: the palette is painted, and clicks are mapped to it, by walking
     * values() in this order with EMPTY and INVALID skipped. Reordering constants moves palette
     * slots. ERASER appears in the palette but is never written into the grid.
     */
    public static enum CellType {
        BAR, BRICK, CRATE, DOOR,
        BUNNY, SCARED_BUNNY, SMART_BUNNY,
        CANDY, BEAR, LADDER, SOLID_BRICK,
        MOVING_BRICK_UP, MOVING_BRICK_DOWN, MOVING_BRICK_LEFT, MOVING_BRICK_RIGHT,
        EMPTY, ERASER, INVALID
    }

    private JMenuBar m_menuBar;
    private JMenu m_fileMenu;
    private JMenu m_editMenu;
    private JMenu m_testMenu;
    private JMenu m_helpMenu;
    /**
     * Key is each item's action command, which for a JMenuItem built from a label is the label
     * text. Two items with the same label would share one entry.
     */
    private Hashtable<String, Method> m_menuItems;
    /**
     * Filled once in the constructor for every CellType, so painting never loads images.
     */
    private Hashtable<CellType, Image> m_cellImages = new Hashtable<CellType, Image>();

    private LevelPanel m_levelPanel;

    /**
     * The palette selection, changed only by clicks in the palette strip.
     */
    private CellType m_currentCellType;
    /**
     * The type the last press left in its cell. Later drag events paint this type, so a press that
     * toggled a cell to EMPTY makes the drag erase.
     */
    private CellType m_dragType;

    private HttpServer m_server;
    
    /**
     * Set by a press inside the grid and cleared by a click, so drags that begin in the palette
     * strip do nothing.
     */
    private boolean m_dragEnabled;
    /**
     * Becomes false after grid edits and clear-with-type, and true after a successful open or
     * save.
     */
    private boolean m_saved;

    /**
     * Answers every request with the current grid in the same text layout saveAs writes: rows top
     * to bottom, x from 0 to 27 within a row. The header length is the char count, which equals
     * the byte count because every char getCellChar returns is ASCII.
     */
    class LevelHandler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            String response = "";
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                for (int x = 0; x < GRID_WIDTH; ++x) {
                    char c = getCellChar(s_grid[x][y]);
                    response = response.concat("" + c);
                }
                response = response.concat("\n");
            }
            System.out.println(response);
            exchange.sendResponseHeaders(200, response.length());
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        }
    }

    /**
     * Paints, top to bottom: the grid, a one-cell gap, then the palette row.
     */
    class LevelPanel extends JPanel {
        /**
         * Counts paint calls so the first paint can install the starting layout.
         */
        int m_paintCount;

        LevelPanel() {
            int w = GRID_WIDTH * getCellSize();
            // Three extra cell heights below the grid leave room for the gap row, the palette row
            // and a spare row.
            int h = GRID_HEIGHT * getCellSize() + 3 * getCellSize();

            setMinimumSize(new Dimension(w, h));
            setMaximumSize(new Dimension(w, h));
            setSize(new Dimension(w, h));

            m_paintCount = 0;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The background fill covers only the grid area; the gap and palette area keep the
            // panel's own background.
            g.setColor(new Color(83, 157, 208));
            g.fillRect(0, 0, GRID_WIDTH * getCellSize(), GRID_HEIGHT * getCellSize());

            g.setColor(java.awt.Color.BLACK);
            // Uses <= so there are 29 vertical lines, the last one closing the right edge; the 20
            // horizontal lines below work the same way.
            for (int x = 0; x <= GRID_WIDTH; x += 1) {
                int x_i = x * getCellSize();

                // vertical line
                g.drawLine(x_i, 0, x_i, GRID_HEIGHT * getCellSize());
            }
            for (int y = 0; y <= GRID_HEIGHT; y += 1) {
                int y_i = y * getCellSize();

                // horizontal line
                g.drawLine(0, y_i, GRID_WIDTH * getCellSize(), y_i);
            }
            // A red cross three pixels thick marks the grid centre. At cell size 20 it is centred
            // at x = 280, y = 190.
            g.setColor(new Color(200, 0, 0));
            int midWidth = (GRID_WIDTH * getCellSize()) / 2;
            int midHeight = (GRID_HEIGHT * getCellSize()) / 2;
            g.drawLine(0, midHeight - 1, GRID_WIDTH * getCellSize(), midHeight - 1);
            g.drawLine(0, midHeight, GRID_WIDTH * getCellSize(), midHeight);
            g.drawLine(0, midHeight + 1, GRID_WIDTH * getCellSize(), midHeight + 1);

            g.drawLine(midWidth - 1, 0, midWidth - 1, GRID_HEIGHT * getCellSize());
            g.drawLine(midWidth, 0, midWidth, GRID_HEIGHT * getCellSize());
            g.drawLine(midWidth + 1, 0, midWidth + 1, GRID_HEIGHT * getCellSize());

            // Only cells inside the clip are redrawn. Example at size 20 with clip x = 30, width
            // 15: x1 = 1 and x2 = (30 + 15 + 19) / 20 = 3, so columns 1 and 2. Rounding up covers
            // partly exposed cells, and the clamp below stops at the grid edge when the clip
            // reaches the palette area.
            Rectangle clipRect = g.getClipBounds();
            int x1, y1, x2, y2;
            x1 = clipRect.x / getCellSize();
            y1 = clipRect.y / getCellSize();
            x2 = (clipRect.x + clipRect.width + getCellSize() - 1) / getCellSize();
            y2 = (clipRect.y + clipRect.height + getCellSize() - 1) / getCellSize();
            if (x2 > GRID_WIDTH) {
                x2 = GRID_WIDTH;
            }
            if (y2 > GRID_HEIGHT) {
                y2 = GRID_HEIGHT;
            }

            for (int x = x1; x < x2; ++x) {
                for (int y = y1; y < y2; ++y) {
                    CellType ct = s_grid[x][y];
                    // EMPTY cells show the background and grid lines, so their image is never
                    // drawn.
                    if (ct != CellType.EMPTY) {
                        Image sourceImage = m_cellImages.get(ct);
                        if (sourceImage != null) {
                            int x_i = x * getCellSize();
                            int y_i = y * getCellSize();
                            int width = getCellSize();
                            int height = getCellSize();
                            g.drawImage(sourceImage, x_i, y_i, x_i + width, y_i + height, 0, 0, NATIVE_CELL_SIZE, NATIVE_CELL_SIZE, this);
                        }
                    }
                }
            }

            g.setColor(new Color(230, 204, 179));
            // The palette row sits one cell below the grid. Slots start half a cell in and step by
            // 1.5 cells; at size 20 the slots are at x = 10, 40, 70 and so on.
            int dashOffset = (GRID_HEIGHT * getCellSize()) + getCellSize();
            g.fillRect(0, dashOffset, GRID_WIDTH * getCellSize(), getCellSize());

            g.setColor(java.awt.Color.BLACK);
            int yOffset = dashOffset;
            int xOffset = getCellSize() / 2;
            for (CellType ct : CellType.values()) {
                // EMPTY and INVALID are skipped here and in mouseClicked alike, so the slot index
                // stays the same in painting and hit testing: 16 slots, BAR first and ERASER last.
                if (isEmptyOrInvalid(ct)) {
                    continue;
                }
                Image sourceImage = m_cellImages.get(ct);
                int x_i = xOffset;
                int y_i = yOffset;
                if (sourceImage != null) {
                    g.drawImage(sourceImage, x_i, y_i, x_i + getCellSize(), y_i + getCellSize(), 0, 0, NATIVE_CELL_SIZE, NATIVE_CELL_SIZE, this);
                }
                // The selection box is drawn 2 pixels outside the slot on every side.
                if (ct == m_currentCellType) {
                    g.drawRect(x_i - 2, y_i - 2, getCellSize() + 4, getCellSize() + 4);
                }
                xOffset += (3 * getCellSize()) / 2;
            }

            // Only the first paint calls initGrid, which places the starting door and bear and
            // zeroes the counters.
            if (m_paintCount == 0) {
                initGrid();
            }
            m_paintCount += 1;
        }
    }

    /**
     * Indexed [x][y]. It is read by paint, the mouse handlers, the menu actions and LevelHandler,
     * and the last runs on the HTTP server's executor rather than the Swing thread.
     */
    private static CellType[][] s_grid;
    /**
     * Last cell touched by a press or drag, so further drag events within the same cell are
     * ignored.
     */
    private static int s_lastX;
    private static int s_lastY;
    /**
     * Number of cells in each capped family: all three bunny kinds, crates, and the four
     * moving-brick directions.
     */
    private static int s_bunnyCount;
    private static int s_crateCount;
    private static int s_movingBrickCount;
    private static CBEditor s_frame;

    public static void main(String[] args) {
        try {
            // If the system look and feel cannot be set, the error is ignored and Swing's default
            // is used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }

        // Runs before the frame is built so that s_grid exists before the panel paints or the HTTP
        // server handles a request.
        resetGrid();

        s_frame = new CBEditor();
        s_frame.show();
    }

    /**
     * Builds a new all-EMPTY array and then swaps the reference, so readers never see a
     * half-filled grid. The counters are left alone; every caller resets them itself.
     */
    public static void resetGrid() {
        CellType[][] grid = new CellType[GRID_WIDTH][GRID_HEIGHT];
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                grid[x][y] = CellType.EMPTY;
            }
        }
        s_grid = grid;
    }

    /**
     * Starting layout: the door at (10, 10) and the bear at (14, 10), both on row 10.
     */
    public static void initGrid() {
        resetGrid();
        s_grid[10][10] = CellType.DOOR;
        s_grid[14][10] = CellType.BEAR;

        s_bunnyCount = 0;
        s_crateCount = 0;
        s_movingBrickCount = 0;
    }

    /**
     * Listens on port 8000 on all interfaces. If the server cannot be created, for example because
     * the port is taken, the failure is only printed and the editor runs without it.
     */
    public void startServer() {
        String ipAddress = getAddress();
        System.out.println("Current IP address : " + ipAddress);
        System.out.println("Candy Bear Level : " + "http://" + ipAddress + ":8000/" + "cblevel.txt");
        try {
            this.m_server = HttpServer.create(new InetSocketAddress(8000), 0);
            this.m_server.createContext("/cblevel.txt", new LevelHandler());
            this.m_server.setExecutor(null); // creates a default executor
            this.m_server.start();
        } catch (Exception e) {
            System.out.println("-----Could not start HTTP server");
        }
    }

    public String getAddress() {
        String myAddr = "";
        try {
            myAddr = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }

        if (myAddr.equals("127.0.0.1")) {
            try {
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                while (e.hasMoreElements()) {
                    NetworkInterface n = e.nextElement();
                    if (n.isLoopback() || !n.isUp() ) {
                        continue;
                    }
                    Enumeration<InetAddress> ee = n.getInetAddresses();
                    while (ee.hasMoreElements()) {
                        InetAddress i = ee.nextElement();
                        String newIP = i.getHostAddress();
                        if (newIP.contains(".")) {
                            myAddr = newIP;
                        }
                    }
                }
            } catch (SocketException ee) {
                // An interface enumeration failure is rethrown unchecked, so callers such as
                // doTest get the exception rather than an address.
                throw new RuntimeException(ee);
            }
        }
        return myAddr;
    }

    /**
     * Returns null whenever getImage returns null.
     */
    public ImageIcon getImageIcon(CellType ct) {
        Image sourceImage = getImage(ct);
        ImageIcon icon = null;
        if (sourceImage != null) {
            icon = new ImageIcon(sourceImage);
        }
        return icon;
    }

    public Image getImage(CellType ct) {
        String fileName;
        // Images are loaded as classpath resources under /images/. INVALID has no case and gets
        // Bar.png from the default.
        switch (ct) {
        case BRICK:
            fileName = "Brick.png";
            break;
        case BAR:
            fileName = "Bar.png";
            break;
        case CRATE:
            fileName = "Crate.png";
            break;
        case BEAR:
            fileName = "Hero.png";
            break;
        case BUNNY:
            fileName = "Enemy.png";
            break;
        case SCARED_BUNNY:
            fileName = "ScaredBunny.png";
            break;
        case SMART_BUNNY:
            fileName = "SmartBunny.png";
            break;
        case CANDY:
            fileName = "Gold.png";
            break;
        case DOOR:
            fileName = "Door.png";
            break;
        case LADDER:
            fileName = "Ladder.png";
            break;
        case MOVING_BRICK_UP:
            fileName = "MovingBrickUp.png";
            break;
        case MOVING_BRICK_DOWN:
            fileName = "MovingBrickDown.png";
            break;
        case MOVING_BRICK_LEFT:
            fileName = "MovingBrickLeft.png";
            break;
        case MOVING_BRICK_RIGHT:
            fileName = "MovingBrickRight.png";
            break;
        case SOLID_BRICK:
            fileName = "SolidBrick.png";
            break;
        case EMPTY:
            fileName = "Empty.png";
            break;
        case ERASER:
            fileName = "Eraser.png";
            break;
        default:
            fileName = "Bar.png";
            break;
        }
        try {
            URL url = this.getClass().getResource("/images/" + fileName);
            return Toolkit.getDefaultToolkit().getImage(url);
        } catch (Exception e) {
            System.out.println(String.format("---error reading: %s", fileName));
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The character format shared by saveAs and LevelHandler; cellCharToType reverses it for every
     * type that can be placed. ERASER and INVALID have no case and get the default.
     */
    public char getCellChar(CellType ct) {
        char t;
        switch (ct) {
        case BRICK:
            t = '*';
            break;
        case BAR:
            t = '-';
            break;
        case CRATE:
            t = '@';
            break;
        case BEAR:
            t = 'P';
            break;
        case BUNNY:
            t = 'E';
            break;
        case SCARED_BUNNY:
            t = '1';
            break;
        case SMART_BUNNY:
            t = '2';
            break;
        case CANDY:
            t = 'G';
            break;
        case DOOR:
            t = 'D';
            break;
        case LADDER:
            t = '|';
            break;
        case MOVING_BRICK_UP:
            t = '^';
            break;
        case MOVING_BRICK_DOWN:
            t = 'v';
            break;
        case MOVING_BRICK_LEFT:
            t = '<';
            break;
        case MOVING_BRICK_RIGHT:
            t = '>';
            break;
        case SOLID_BRICK:
            t = '#';
            break;
        case EMPTY:
            t = ' ';
            break;
        default:
            t = '-';
            break;
        }
        return t;
    }

    /**
     * Every other character, including '\n' and '\r', maps to INVALID. open skips INVALID, so line
     * endings never take up a cell.
     */
    public CellType cellCharToType(char t) {
        CellType ct;
        switch (t) {
        case ' ':
            ct = CellType.EMPTY;
            break;
        case '*':
            ct = CellType.BRICK;
            break;
        case '-':
            ct = CellType.BAR;
            break;
        case '@':
            ct = CellType.CRATE;
            break;
        case 'P':
            ct = CellType.BEAR;
            break;
        case 'E':
            ct = CellType.BUNNY;
            break;
        case '1':
            ct = CellType.SCARED_BUNNY;
            break;
        case '2':
            ct = CellType.SMART_BUNNY;
            break;
        case 'G':
            ct = CellType.CANDY;
            break;
        case 'D':
            ct = CellType.DOOR;
            break;
        case '|':
            ct = CellType.LADDER;
            break;
        case '^':
            ct = CellType.MOVING_BRICK_UP;
            break;
        case 'v':
            ct = CellType.MOVING_BRICK_DOWN;
            break;
        case '<':
            ct = CellType.MOVING_BRICK_LEFT;
            break;
        case '>':
            ct = CellType.MOVING_BRICK_RIGHT;
            break;
        case '#':
            ct = CellType.SOLID_BRICK;
            break;
        default:
            ct = CellType.INVALID;
            break;
        }
        return ct;
    }

    /**
     * The three bunny kinds share one counter and one cap.
     */
    public boolean isBunny(CellType ct) {
        return ct == CellType.BUNNY || ct == CellType.SCARED_BUNNY || ct == CellType.SMART_BUNNY;
    }

    public boolean isCrate(CellType ct) {
        return ct == CellType.CRATE;
    }

    public boolean isMovingBrick(CellType ct) {
        return ct == CellType.MOVING_BRICK_UP || ct == CellType.MOVING_BRICK_DOWN || ct == CellType.MOVING_BRICK_LEFT
                || ct == CellType.MOVING_BRICK_RIGHT;
    }

    /**
     * Used to leave EMPTY and INVALID out of the palette.
     */
    public boolean isEmptyOrInvalid(CellType ct) {
        return ct == CellType.INVALID || ct == CellType.EMPTY;
    }

    /**
     * Places the selected tool at (x, y) and returns the cell's new type, which becomes
     * m_dragType. The eraser, or clicking a cell that already holds the tool, sets EMPTY; anything
     * else writes the tool. A capped family at its limit returns the tool type without touching
     * the grid, unless the old cell is already of that family. Example: a BUNNY over a
     * SCARED_BUNNY at the cap is allowed, and the +1 here and -1 below leave the count unchanged.
     */
    public CellType toggleGridEntry(int x, int y) {
        CellType old = s_grid[x][y];
        if (m_currentCellType == CellType.ERASER) {
            s_grid[x][y] = CellType.EMPTY;
        } else if (s_grid[x][y] == m_currentCellType) {
            s_grid[x][y] = CellType.EMPTY;
        } else {
            if (isBunny(m_currentCellType)) {
                if (s_bunnyCount >= MAX_BUNNIES && !isBunny(old)) {
                    return m_currentCellType;
                }
                s_bunnyCount += 1;
            } else if (isCrate(m_currentCellType)) {
                if (s_crateCount >= MAX_CRATES && !isCrate(old)) {
                    return m_currentCellType;
                }
                s_crateCount += 1;
            } else if (isMovingBrick(m_currentCellType)) {
                if (s_movingBrickCount >= MAX_MOVING_BRICKS && !isMovingBrick(old)) {
                    return m_currentCellType;
                }
                s_movingBrickCount += 1;
            }
            s_grid[x][y] = m_currentCellType;
        }
        // The old occupant's counter drops on every path that changed the cell, erasing included:
        // removing a crate lowers s_crateCount by one.
        if (isBunny(old)) {
            s_bunnyCount -= 1;
        } else if (isCrate(old)) {
            s_crateCount -= 1;
        } else if (isMovingBrick(old)) {
            s_movingBrickCount -= 1;
        }
        // For BEAR and DOOR, other matching cells are emptied and the type is written back here.
        // So re-clicking a cell that holds the selected bear or door does not remove it, even
        // though the branch above set it to EMPTY.
        if (m_currentCellType == CellType.BEAR || m_currentCellType == CellType.DOOR) {
            // Clear out all other places in grid with same CellType
            for (int x2 = 0; x2 < GRID_WIDTH; ++x2) {
                for (int y2 = 0; y2 < GRID_HEIGHT; ++y2) {
                    if (s_grid[x2][y2] == m_currentCellType) {
                        if (x != x2 || y != y2) {
                            s_grid[x2][y2] = CellType.EMPTY;
                            break;
                        }
                    }
                }
            }
            s_grid[x][y] = m_currentCellType;
        }
        return s_grid[x][y];
    }

    /**
     * Subtracts one pixel, divides by cell size, then clamps. At size 20, x = 41 gives 40 / 20 =
     * 2. Java division truncates toward zero, so x = 0 gives -1 / 20 = 0, and the clamp catches
     * anything lower, such as x = -25 giving -1.
     */
    public int getMouseEventGridX(MouseEvent e) {
        int x = (e.getX() - 1) / getCellSize();
        if (x < 0) {
            x = 0;
        } else if (x >= GRID_WIDTH) {
            x = GRID_WIDTH - 1;
        }
        return x;
    }

    public int getMouseEventGridY(MouseEvent e) {
        int y = (e.getY() - 1) / getCellSize();
        if (y < 0) {
            y = 0;
        } else if (y >= GRID_HEIGHT) {
            y = GRID_HEIGHT - 1;
        }
        return y;
    }

    /**
     * Images are cached first because painting reads m_cellImages. Prefs.init runs before
     * LevelPanel and the size calculations, all of which read the cell size through Prefs.
     */
    public CBEditor() {
        super("Candy Bear Level Editor");

        for (CellType ct : CellType.values()) {
            Image sourceImage = getImage(ct);
            m_cellImages.put(ct, sourceImage);
        }

        Prefs.init();
        startServer();

        addMenus();

        m_saved = true;

        m_levelPanel = new LevelPanel();
        // Drag painting always writes m_dragType and never toggles. It skips bear and door cells,
        // and any event that stays in the last cell visited.
        m_levelPanel.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent mouseEvent) {
                if (!m_dragEnabled) {
                    return;
                }
                int x = getMouseEventGridX(mouseEvent);
                int y = getMouseEventGridY(mouseEvent);
                if (s_grid[x][y] == CellType.BEAR || s_grid[x][y] == CellType.DOOR) {
                    // Don't overwrite BEAR or DOOR in drag mode
                    return;
                }
                if (x == s_lastX && y == s_lastY) {
                    return;
                }
                if (m_dragType == CellType.BEAR || m_dragType == CellType.DOOR) {
                    // Clear out all other places in grid with same CellType
                    for (int x2 = 0; x2 < GRID_WIDTH; ++x2) {
                        for (int y2 = 0; y2 < GRID_HEIGHT; ++y2) {
                            if (s_grid[x2][y2] == m_currentCellType) {
                                if (x != x2 || y != y2) {
                                    s_grid[x2][y2] = CellType.EMPTY;
                                    break;
                                }
                            }
                        }
                    }
                }

                // s_lastX and s_lastY are updated before the cap check, so a cell rejected by the
                // cap is not retried until the pointer leaves it.
                s_lastX = x;
                s_lastY = y;

                // Same cap rule as toggleGridEntry, with the cell's current contents in place of
                // old: placing into a cell of the same family is allowed at the cap, with +1 and
                // -1 cancelling out.
                if (isBunny(m_dragType)) {
                    if (s_bunnyCount >= MAX_BUNNIES && !isBunny(s_grid[x][y])) {
                        return;
                    }
                    s_bunnyCount += 1;
                } else if (isCrate(m_dragType)) {
                    if (s_crateCount >= MAX_CRATES && !isCrate(s_grid[x][y])) {
                        return;
                    }
                    s_crateCount += 1;
                } else if (isMovingBrick(m_dragType)) {
                    if (s_movingBrickCount >= MAX_MOVING_BRICKS && !isMovingBrick(s_grid[x][y])) {
                        return;
                    }
                    s_movingBrickCount += 1;
                }
                if (isBunny(s_grid[x][y])) {
                    s_bunnyCount -= 1;
                } else if (isCrate(s_grid[x][y])) {
                    s_crateCount -= 1;
                } else if (isMovingBrick(s_grid[x][y])) {
                    s_movingBrickCount -= 1;
                }

                // The drag handler leaves m_saved unchanged; only the press before it sets false.
                s_grid[x][y] = m_dragType;
                m_levelPanel.repaint();
            }
        });
        // A click arrives after its press and release, so it first turns off drag mode. Only
        // clicks at or below the palette row top, 400 pixels at size 20, are used. Example at size
        // 20: x = 75 gives (75 - 10) / 30 = 2, the third slot, CRATE. Indexes past the last slot
        // leave the selection unchanged.
        m_levelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                m_dragEnabled = false;
                if (mouseEvent.getY() <= GRID_HEIGHT * getCellSize() + getCellSize()) {
                    return;
                }
                int xOffset = getCellSize() / 2;
                int idx = (mouseEvent.getX() - xOffset) / (3 * getCellSize() / 2);

                int i = 0;
                for (CellType ct : CellType.values()) {
                    if (isEmptyOrInvalid(ct)) {
                        continue;
                    }
                    if (idx == i) {
                        m_currentCellType = ct;
                        break;
                    }
                    i += 1;
                }
                m_levelPanel.repaint();
            }
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                // Ignore presses below the grid
                if (mouseEvent.getY() > GRID_HEIGHT * getCellSize()) {
                    return;
                }
                m_dragEnabled = true;
                int x = getMouseEventGridX(mouseEvent);
                int y = getMouseEventGridY(mouseEvent);

                s_lastX = x;
                s_lastY = y;

                if (s_grid[x][y] != CellType.BEAR && s_grid[x][y] != CellType.DOOR) {
                    m_dragType = toggleGridEntry(x, y);
                    m_levelPanel.repaint();
                    m_saved = false;
                }

            }
            @Override
            public void mouseReleased(MouseEvent mouseEvent) {
            }
        });

        // BAR is the starting tool, matching the first palette slot.
        m_currentCellType = CellType.BAR;

        Container content = getContentPane();
        content.removeAll();
        content.add(m_levelPanel);

        setResizable(false);

        // One extra pixel of width shows the last grid line. The height adds the panel's 3 extra
        // cells plus 1.5 cells; at size 20 the window is 561 by 470.
        int width = GRID_WIDTH * getCellSize() + 1;
        int height = GRID_HEIGHT * getCellSize() + 3 * getCellSize() + (3 * getCellSize()) / 2;

        pack();
        setMinimumSize(new Dimension(width, height));
        setMaximumSize(new Dimension(width, height));
        setPreferredSize(new Dimension(width, height));
        setSize(new Dimension(width, height));

        content.revalidate();
        content.repaint();

        // Closing the window goes through doQuit, so the unsaved-changes prompt can cancel it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing (WindowEvent e) {
                doQuit();
            }
        });
    }

    private void updateGridDisplay() {
        m_levelPanel.repaint();
    }

    /**
     * Each label is paired with the name of a public no-argument method on this class. Labels must
     * be unique across all menus because the label is the lookup key.
     */
    private void addMenus() {
        m_menuItems = new Hashtable<String, Method>();

        /* Add file button with sub-menu */
        m_fileMenu = new JMenu("File");
        addMenuItem(m_fileMenu, "Open...", "open");
        addMenuItem(m_fileMenu, "Open Recent...", "openRecent");
        addMenuItem(m_fileMenu, "Clear Recent", "clearRecent");
        addMenuItem(m_fileMenu, "Save As...", "saveAs");
        addMenuItem(m_fileMenu, "Quit", "doQuit");

        /* Add edit menu button items */
        m_editMenu = new JMenu("Edit");
        addMenuItem(m_editMenu, "Toggle Editor Size", "toggleSize");
        addMenuItem(m_editMenu, "Clear All", "clear");
        addMenuItem(m_editMenu, "Clear with blocks", "clearBlocks");
        addMenuItem(m_editMenu, "Clear with solid blocks", "clearSolidBlocks");
        addMenuItem(m_editMenu, "Clear with ladders", "clearLadders");
        addMenuItem(m_editMenu, "Clear with bars", "clearBars");

        /* Add test menu button items */
        m_testMenu = new JMenu("Test");
        addMenuItem(m_testMenu, "Verify Level", "verifyLevel");

        /* Add help menu button items */
        m_helpMenu = new JMenu("Help");
        addMenuItem(m_helpMenu, "About", "doAbout");
        addMenuItem(m_helpMenu, "Testing Help", "doTest");
        addMenuItem(m_helpMenu, "Tips", "doTips");

        m_menuBar = new JMenuBar();
        m_menuBar.add(m_fileMenu);
        m_menuBar.add(m_editMenu);
        m_menuBar.add(m_testMenu);
        m_menuBar.add(m_helpMenu);

        setJMenuBar(m_menuBar);
        updateMenus();
    }

    private void updateMenus() {
    }

    /**
     * Add a menu item to a menu, adding the listener to this object,
     * and storing the named action method into the map under the item's action command.
     */
    private JMenuItem addMenuItem(JMenu menu, String label, String method) {
        JMenuItem menuItem = new JMenuItem(label);
        menuItem.setEnabled(true);
        menuItem.addActionListener(this);
        menu.add(menuItem);

        Method actionMethod;
        try {
            // getMethod finds only public methods with no parameters, so each named action must be
            // public and take no arguments.
            actionMethod = getClass().getMethod(method);
        } catch (Exception e) {
            actionMethod = null;
        }
        m_menuItems.put(menuItem.getActionCommand(), actionMethod);
        return menuItem;
    }

    /**
     * Looks up the method stored for the item's label and invokes it on this frame. Commands with
     * no stored method are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        Method actionMethod = m_menuItems.get(actionCommand);
        if (actionMethod != null) {
            try {
                actionMethod.invoke(this);
            } catch (Exception f) {
                // Reflection wraps the action's own exception in an InvocationTargetException, so
                // the cause is unwrapped to show the action's message.
                Throwable cause = f.getCause() != null ? f.getCause() : f;
                JOptionPane.showMessageDialog(this, actionCommand + " failed: " + cause.getMessage());
            }
            return;
        }
    }

    /**
     * Cancelling the dialog, or naming a file that does not exist, returns without a message. Read
     * errors are shown in a dialog, and a stack trace is printed when the exception has no
     * message, so something is still logged.
     */
    public void open() throws Exception {
        if (s_currFileChooserDir == null) {
            s_currFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser fileDialog = new JFileChooser(s_currFileChooserDir);
        fileDialog.setDialogTitle("Open level...");
        fileDialog.setAcceptAllFileFilterUsed(true);
        int returnVal = fileDialog.showOpenDialog(this);
        File file = fileDialog.getSelectedFile();
        if (returnVal != JFileChooser.APPROVE_OPTION || file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        try {
            open(file);
            s_currFileChooserDir = fileDialog.getCurrentDirectory();
            Prefs.setChooserDir(s_currFileChooserDir.getPath());
        } catch (Exception e) {
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
            JOptionPane.showMessageDialog(this, "The file could not be opened for reading: " + e.getMessage());
        }
    }

    /**
     * Lists only the part of each stored path after the last separator. It maps the choice back by
     * comparing references: the dialog returns one of the inputValues objects, so the exact entry
     * is found even if two paths share a file name. Cancel returns null, nothing matches, and
     * nothing opens.
     */
    public void openRecent() throws Exception {
        String [] recentFiles = Prefs.getRecentFiles();
        String [] inputValues = new String[recentFiles.length];
        for (int i = 0; i < recentFiles.length; i++) {
            int j = recentFiles[i].lastIndexOf(File.separator);
            String fname = "";
            if (j >= 0) {
                fname = recentFiles[i].substring(j + 1);
            } else {
                fname = recentFiles[i];
            }
            inputValues[i] = fname;
        }
        String selectedName = (String) JOptionPane.showInputDialog(null, "Open Recent...", "Open recent level...", JOptionPane.QUESTION_MESSAGE, null, inputValues, inputValues.length > 0 ? inputValues[0] : null);
        String selectedFile = "";
        for (int i = 0; i < recentFiles.length; i++) {
            if (selectedName == inputValues[i]) {
                selectedFile = recentFiles[i];
                break;
            }
        }
        if (!selectedFile.isEmpty()) {
            System.out.println(String.format("Opening: %s", selectedFile));
            // Errors from open(File) propagate to actionPerformed, which reports them in a dialog.
            open(new File(selectedFile));
        }
    }

    public void clearRecent() throws Exception {
        if (showConfirmDialog("Are you sure you want to clear list of recent files?", "Clear Recent Files", "Clear Recent")) {
            Prefs.clearRecent();
        }
    }

    /**
     * Same flow as open, with a confirmation before overwriting an existing file.
     */
    public void saveAs() throws Exception {
        if (s_currFileChooserDir == null) {
            s_currFileChooserDir = new File(Prefs.getChooserDir());
        }
        JFileChooser fileDialog = new JFileChooser(s_currFileChooserDir);
        fileDialog.setDialogTitle("Save level...");
        fileDialog.setAcceptAllFileFilterUsed(true);
        int returnVal = fileDialog.showSaveDialog(this);
        File file = fileDialog.getSelectedFile();
        if (returnVal != JFileChooser.APPROVE_OPTION || file == null) {
            return;
        }
        if (file.exists()) {
            if (!showConfirmDialog("Save over existing file?  This will overwrite the existing file, deleting any existing data there.",
                    "Save over existing file?", "Save")) {
                return;
            }
        }
        try {
            saveAs(file);
            s_currFileChooserDir = fileDialog.getCurrentDirectory();
            Prefs.setChooserDir(s_currFileChooserDir.getPath());
        } catch (Exception e) {
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
            JOptionPane.showMessageDialog(this, "The file could not be saved: " + e.getMessage());
        }
    }

    /**
     * createNewFile returns false without throwing when the file exists, so overwriting goes on to
     * FileOutputStream, which truncates it. A successful write marks the level saved and adds the
     * file to the recent list.
     */
    private void saveAs(File file) throws Exception {
        FileOutputStream fp = null;
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new Exception("The file " + file.getName() + " could not be created for saving.");
        }
        try {
            fp = new FileOutputStream(file);
        } catch (IOException e) {
            try {
                fp.close();
            } catch (Exception f) {
            }
            throw new Exception("The file " + file.getName() + " could not be opened for writing.  It may be read-only.");
        }
        // Each row is 28 characters and then "\n", with no trailing blank line, matching what open
        // and LevelHandler expect.
        PrintStream os = new PrintStream(fp, false, "UTF8");
        for (int y = 0; y < GRID_HEIGHT; ++y) {
            for (int x = 0; x < GRID_WIDTH; ++x) {
                os.print(getCellChar(s_grid[x][y]));
            }
            os.print("\n");
        }
        try {
            fp.close();
        } catch (IOException e) {
        }
        m_saved = true;
        Prefs.addToRecent(file);
    }

    /**
     * Reads one byte at a time and fills cells in row order: x runs across a row, then wraps to
     * the next row after 28 cells. Characters that do not map to a cell type are skipped. Reading
     * stops after 19 rows or at end of file, and a short file leaves the remaining cells EMPTY.
     * The grid is reset only after the file opens, so a failed open keeps the current level.
     */
    private void open(File file) throws Exception {
        int ch;
        int x = 0;
        int y = 0;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (IOException e) {
            try {
                is.close();
            } catch (Exception f) {
            }
            throw new Exception("The file " + file.getName() + " could not be opened for reading.");
        }
        resetGrid();
        // The counters are rebuilt from the file's contents. They can exceed the caps, since caps
        // are checked only while editing.
        s_bunnyCount = 0;
        s_crateCount = 0;
        s_movingBrickCount = 0;
        try {
            while (y < GRID_HEIGHT && (ch = is.read()) != -1) {
                CellType ct = cellCharToType((char) ch);
                if (ct == CellType.INVALID) {
                    continue;
                }
                if (isBunny(ct)) {
                    s_bunnyCount += 1;
                } else if (isCrate(ct)) {
                    s_crateCount += 1;
                } else if (isMovingBrick(ct)) {
                    s_movingBrickCount += 1;
                }
                s_grid[x][y] = ct;
                x += 1;
                if (x == GRID_WIDTH) {
                    x = 0;
                    y += 1;
                }
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        // Update display
        updateGridDisplay();
        m_saved = true;
        Prefs.addToRecent(file);
    }

    /**
     * Exits at once when saved; otherwise exits only if the user confirms.
     */
    public void doQuit() {
        if (!m_saved) {
            if (!showConfirmDialog("You have not saved all changes to your left.  Do you still want to quit?", "Unsaved changes", "Quit")) {
                return;
            }
        }
        System.exit(0);
    }

    /**
     * Checks that the level has candy and that every candy can be reached from the bear. It
     * flood-fills from the first bear found, using simple movement rules, and then reports the
     * last unreached candy scanned. With no candy at all, no candy can be unreached, so the
     * no-candy message stands.
     */
    public void verifyLevel() {
        String msg = "Level is ok.";

        boolean hasCandy = false;
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                if (s_grid[x][y] == CellType.CANDY) {
                    hasCandy = true;
                    break;
                }
            }
        }
        if (!hasCandy) {
            msg = "Level does not have any candy!  Each level must have at least one candy.";
        }

        int bearX = 0;
        int bearY = 0;
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                if (s_grid[x][y] == CellType.BEAR) {
                    bearX = x;
                    bearY = y;
                    break;
                }
            }
        }
        boolean [][] visited = new boolean[GRID_WIDTH][GRID_HEIGHT];
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                visited[x][y] = false;
            }
        }

        // Depth-first search on an explicit stack; a cell may be pushed several times, hence the
        // visited check on pop.
        Stack<Integer> st = new Stack<Integer>();

        // Coordinates are packed as x * 100 + y
        st.push(bearX * 100 + bearY);

        while (st.size() > 0) {
            // Packing works because y < 19 < 100. Example: (14, 10) packs to 1410, and 1410 / 100
            // = 14, 1410 % 100 = 10.
            Integer coord = st.pop();
            int x = coord.intValue() / 100;
            int y = coord.intValue() % 100;

            if (visited[x][y]) {
                continue;
            }
            // Solid bricks can never be entered. Ordinary bricks can, because only SOLID_BRICK is
            // checked here.
            if (s_grid[x][y] == CellType.SOLID_BRICK) {
                continue;
            }
            visited[x][y] = true;

            // Sideways moves are allowed only when standing on a ladder or bar, on the bottom row,
            // or on a ladder, brick, solid brick, crate or any moving brick. The bottom-row test
            // comes before any y + 1 index, so the array read stays in range.
            if (s_grid[x][y] == CellType.LADDER || s_grid[x][y] == CellType.BAR || y == GRID_HEIGHT - 1
                    || s_grid[x][y + 1] == CellType.LADDER || s_grid[x][y + 1] == CellType.SOLID_BRICK || s_grid[x][y + 1] == CellType.BRICK
                    || s_grid[x][y + 1] == CellType.CRATE || s_grid[x][y + 1] == CellType.MOVING_BRICK_UP || s_grid[x][y + 1] == CellType.MOVING_BRICK_DOWN
                    || s_grid[x][y + 1] == CellType.MOVING_BRICK_LEFT || s_grid[x][y + 1] == CellType.MOVING_BRICK_RIGHT) {
                if (x > 0) {
                    st.push((x - 1) * 100 + y);
                }
                if (x < GRID_WIDTH - 1) {
                    st.push((x + 1) * 100 + y);
                }
            }
            // Falling to the cell below is always tried.
            if (y < GRID_HEIGHT - 1) {
                st.push(x * 100 + (y + 1));
            }
            // Climbing up is allowed only from a ladder cell.
            if (y > 0 && s_grid[x][y] == CellType.LADDER) {
                st.push(x * 100 + (y - 1));
            }
        }
        // Visited cells are counted for the console line, and any unvisited CANDY replaces msg, so
        // with several unreachable candies the last one in x-then-y order is reported.
        int reachCount = 0;
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                if (visited[x][y] ) {
                    reachCount += 1;
                } else if (s_grid[x][y] == CellType.CANDY) {
                    msg = String.format("Can't reach candy at coordinate %d, %d!", x, y);
                }
            }
        }
        System.out.println(String.format("Reach count = %d", reachCount));
        JOptionPane.showMessageDialog(this, msg);
    }

    public void doAbout() {
        String info = "Candy Bear Level Editor version 1.1\n"
            + "Author: Sam Doe\n";

        JOptionPane.showMessageDialog(this, info + "Release Date: 30 April 2020");
    }

    /**
     * Shows the same address that startServer printed when the server started.
     */
    public void doTest() {
        String ipAddress = getAddress();
        JOptionPane.showMessageDialog(this, "Run the Candy Bear Level Tester app on your Roku.\n"
                + "In the app, set the IP address to: " + ipAddress + "\n");
    }

    public void doTips() {
        String info = "Here are some tips when creating a level:\n"
            + "\tThere must be exactly one bear and one door.\n"
            + "\tThere must be at least one candy.\n"
            + "\tPerformance may degrade if there are lots of bunnies and moving platforms.\n"
            + "\tMoving platforms can be no more than 4 blocks wide.\n"
            + "\tScaredy bunnies have red feet.\n"
            + "\tSmart bunnies have blue feet.\n";

        JOptionPane.showMessageDialog(this, info);
    }

    /**
     * Flips the stored cell size between 20 and 40; any stored value other than 20 flips to 20.
     * The window is resized with the constructor's formula, and paint and hit testing follow at
     * once because getCellSize reads the preference on every call. At size 40 the window is 1121
     * by 940.
     */
    public void toggleSize() throws Exception {
        String key = "editor-size";
        int editorSize;
        if (Prefs.getInt(key, DEFAULT_CELL_SIZE) == DEFAULT_CELL_SIZE) {
            editorSize = BIG_CELL_SIZE;
        } else {
            editorSize = DEFAULT_CELL_SIZE;
        }
        Prefs.setInt(key, editorSize);

        int width = GRID_WIDTH * editorSize + 1;
        int height = GRID_HEIGHT * editorSize + 3 * editorSize + (3 * editorSize) / 2;
        setMinimumSize(new Dimension(width, height));
        setMaximumSize(new Dimension(width, height));
        setPreferredSize(new Dimension(width, height));
        setSize(new Dimension(width, height));
    }

    /**
     * Read from Prefs on every call rather than cached.
     */
    public int getCellSize() {
        return Prefs.getInt("editor-size", DEFAULT_CELL_SIZE);
    }

    /**
     * Restores the starting layout with the door and bear, and zeroes the counters through
     * initGrid.
     */
    public void clear() throws Exception {
        initGrid();
        // Force grid to update immediately
        m_levelPanel.repaint();
    }

    public void clearBlocks() throws Exception {
        clearWithCellType(CellType.BRICK);
    }

    public void clearSolidBlocks() throws Exception {
        clearWithCellType(CellType.SOLID_BRICK);
    }

    public void clearLadders() throws Exception {
        clearWithCellType(CellType.LADDER);
    }

    public void clearBars() throws Exception {
        clearWithCellType(CellType.BAR);
    }

    /**
     * Starts from the layout initGrid installs, then fills every EMPTY cell with ct, so only the
     * door and bear stay. The counters remain zero because none of the four fill types is counted.
     */
    public void clearWithCellType(CellType ct) throws Exception {
        initGrid();
        for (int x = 0; x < GRID_WIDTH; ++x) {
            for (int y = 0; y < GRID_HEIGHT; ++y) {
                if (s_grid[x][y] == CellType.EMPTY) {
                    s_grid[x][y] = ct;
                }
            }
        }
        // Force grid to update immediately
        m_levelPanel.repaint();
        m_saved = false;
    }

    /**
     * The action button is option 0, so Cancel (1) and closing the dialog (-1) both return false.
     * Cancel has the focus by default.
     */
    public boolean showConfirmDialog(String message, String title, String actionButton) {
        int answer = JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, new String[] { actionButton, "Cancel" }, "Cancel");
        return answer == 0;
    }
}
