package unnamed;

import Main.Main_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/** Key code for the left soft key. */
	private static int leftSoftKeyCode = 0;
	/** Key code for the right soft key. */
	private static int rightSoftKeyCode = 0;

	/** Input lock flag. While true, most key events are consumed without action. */
	public static boolean inputLocked = false;

	/**
	 * Camera pan state, set by startCameraPan and advanced by tickCameraPan.
	 */
	private boolean panning;
	private int panStep;
	/**
	 * Offset start and delta for the camera, and cursor start and delta in half-tile units.
	 */
	private GridPoint cameraStart;
	private GridPoint cameraDelta;
	private GridPoint unitStart;
	private GridPoint unitDelta;

	/**
	 * Key-repeat state read by run() and updated in keyPressed, keyReleased and paint.
	 */
	private int lastKeyCode;
	private int prevHeldFrames;
	private int heldFrames;
	private boolean keyHeld;
	private long keyDownTime;
	private long lastRunTime;

	/** True while the blocking message popup is being displayed. */
	public static boolean hintShown;
	/** Time at which the current popup was shown. */
	public static long hintStartTime;

	/** Top-level menu and game state machine. */
	public Menu gameState;
	/** Active game view; created after the splash in {@link #setupGame()}. */
	public MapRenderer view;

	/** Host MIDlet, retained for {@code notifyDestroyed()} on exit. */
	private MIDlet midlet;
	/** Active connection to a game server, or null in single player mode. */
	public ConnectionHandler session;

	/** Time the current splash image was shown, used for the splash duration. */
	private long startTime;

	/** True while the splash screen is shown instead of the game. */
	public boolean splashVisible;

	/** Stage counter for the splash screen. */
	public int splashStage = 0;

	/** Set once the splash images have been drawn; hands off to the game. */
	public boolean assetsReady;

	/** Time of the last movement step. */
	public long lastMoveTime;

	/** Delay between movement steps. */
	public long stepDelayMs = 500L;

	/** Timestamp of the last handled key event, used for input debouncing. */
	public long lastKeyTime;

	/** Movement sub-phase of the turn replay. */
	public int movePhase;

	/** Set once the game is ready to draw and accept input. */
	public boolean gameReady;

	/** Non-zero when the cursor tile is a valid attack or cast target. */
	public int hasTarget;

	/** True while automated turn replay is active. */
	public boolean pathActive;

	/**
	 * Frames painted since beginGame reset it; it delays the start of the replay.
	 */
	private int frameCount;

	/** Unit being visibly moved by the turn replay. */
	public Unit movingUnit;

	/** Destination tile of the moving unit's current step. */
	public GridPoint moveDestination;

	/** Action slot for the current step of the moving unit. */
	public int moveStep;

	/**
	 * sessionEnded is set when menu 30 is cancelled, so a late answer (7) from the host is not
	 * confirmed, and cleared by that answer or the next join. exitPending is set after the leave
	 * request (12) is sent and cleared by stopGame.
	 */
	public boolean sessionEnded = false;
	public boolean exitPending = false;

	/** True between sending a request and receiving the matching reply. */
	public boolean awaitingReply = false;

	/** Timestamp of the last request, for the wait-reply timeout. */
	public long requestSentTime = 0L;

	/** Least damage to the target at the cursor. */
	public int minDamage;

	/** Most damage to the target at the cursor, by distance. */
	public int maxDamage;

	/** Rolling buffer of digit keys, used to match cheat code sequences. */
	private int[] cheatBuffer = new int["1977".length()];

	/** Creates the canvas, shows the splash screen and starts the run loop. */
	public GameCanvas(MIDlet dlet) {
		try {
			// Device settings come from string resources. The first one that fails to parse skips
			// all later ones, which keep their previous values.
			leftSoftKeyCode = Integer.parseInt(Main_2.getString(225));
			rightSoftKeyCode = Integer.parseInt(Main_2.getString(226));
			MapRenderer.screenWidth = Integer.parseInt(Main_2.getString(223));
			MapRenderer.screenHeight = Integer.parseInt(Main_2.getString(224));
			MapRenderer.showTitleBar = Main_2.getString(228).toLowerCase().equals("true");
			MapRenderer.hasImages = Main_2.getString(229).toLowerCase().equals("true");
		} catch (Exception ex) {
		}

		setFullScreenMode(true);
		Menu.initSaveSlots();

		startTime = System.currentTimeMillis();
		splashVisible = true;
		assetsReady = false;
		gameReady = false;
		hasTarget = 0;

		// Uses the small plain monospace font (face 32, style 0, size 8). Line height is 90% of
		// its height, so 14 px gives 12.
		MapRenderer.lineHeight = (Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 90) / 100;

		MapRenderer.panelX = 10;
		// The panel is 4.1 lines high and 10 px from the bottom and sides. For example, line 12
		// and screen 320x240 give height 49, y 261 and width 220.
		MapRenderer.panelHeight = (MapRenderer.lineHeight * 410) / 100;
		MapRenderer.panelY = MapRenderer.screenHeight - MapRenderer.panelHeight - 10;
		MapRenderer.panelWidth = MapRenderer.screenWidth - MapRenderer.panelX * 2;
		MapRenderer.frameCounter = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("W");

		midlet = dlet;
		Main_2.display = Display.getDisplay(dlet);

		MapRenderer.overlayImage = Main_2.loadImage(247);
		MapRenderer.frameImage = Main_2.loadImage(250);

		Main_2.display.setCurrent(this);

		lastRunTime = System.currentTimeMillis();
		// Starts the run loop; lastRunTime is set just before, so the first tick sleeps close to
		// 100 ms.
		Main_2.display.callSerially(this);
	}

	/** Loads sounds and options and builds the menu and the view. */
	private void setupGame() {
		Main_2.preloadSounds();
		Main_2.loadOptions();
		Main_2.playEffect(288);

		gameState = new Menu(this);
		// The menu is set to mode 0 before the view exists; gameReady keeps keys out until the
		// view is built.
		gameState.handleKey(0);

		view = new MapRenderer(this);
		view.loadGameAssets();

		gameReady = true;
		gameState.world.cursor = new GridPoint(MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2);
	}

	/** Starts a new single player game. Clears per-match state. */
	private void resetGame() {
		Main_2.stopSound(288);
		session = null;

		for (int index = 0; index < Menu.consumedHints.length; index++) {
			Menu.consumedHints[index] = false;
		}

		Main_2.saveOptions();
		Runtime.getRuntime().gc();
		// Variant 0 is single player; only variant 1 sends moves to the session.
		Menu.variant = 0;

		// reload the first level
		gameState.world.readLevel(gameState.world.openStream(0), false, null);
		gameState.current = gameState.world.selectedUnit;
		gameState.alternate = true;
		gameState.world.cursor = new GridPoint(MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2);
		if (gameState.world.unitList.size() > 0) {
			gameState.world.centerOn(((Unit) gameState.world.unitList.firstElement()).position, true);
		}

		updateCamera();
		gameState.extraOption = false;
		inputLocked = false;
		// Each new single player game starts with 10 turns.
		gameState.world.turnsLeft = 10;
	}

	/** Run-loop tick: handles held keys, connection timeouts and schedules the next frame. */
	public final void run() {
		long now;
		// Paces the loop to at least 100 ms per tick. For example, a tick 40 ms after the last one
		// sleeps 60 ms.
		if ((now = System.currentTimeMillis()) - lastRunTime < 100L) {
			try {
				Thread.sleep(100L - (now - lastRunTime));
			} catch (Exception ex) {
			}
		}
		lastRunTime = System.currentTimeMillis();

		// Auto-repeat re-enters keyPressed with the stored key code. All of these must hold: the
		// key is down, more than 3 frames have been counted, it has been held over 500 ms, more
		// than 2 frames have passed since the last repeat, and it is not a soft key.
		if (keyHeld && heldFrames > 3 && keyDownTime + 500L < System.currentTimeMillis()
				&& heldFrames - prevHeldFrames > 2 && lastKeyCode != leftSoftKeyCode && lastKeyCode != rightSoftKeyCode) {
			prevHeldFrames = heldFrames;
			keyPressed(lastKeyCode);
		}

		// Drops to menu 32 after 30 s without received data. A lastReceiveTime of 0 never times
		// out, and instanceof also rules out a null session.
		if (session instanceof ConnectionHandler && session.lastReceiveTime != 0L
				&& System.currentTimeMillis() - session.lastReceiveTime > 30000L) {
			stopGame();
			gameState.showMenu(32, null);
		}

		// Once 5 s have passed since the request, request 12 is resent on every tick until
		// awaitingReply is cleared.
		if (awaitingReply && requestSentTime + 5000L <= System.currentTimeMillis()) {
			try {
				session.sendRequest(12, 0, null, false, false);
			} catch (IOException ex) {
			}
		}

		repaint();
		// Re-queues this runnable, so the loop runs for as long as the display does. callSerially
		// runs it after pending repaints are serviced.
		Main_2.display.callSerially(this);
	}

	/** Maps a key code to an action number, or -1 when unmapped. */
	private int keyToAction(int keyCode) {
		// Soft keys are checked first, so they always give actions 10 and 11.
		if (keyCode == leftSoftKeyCode) {
			return 10;
		}
		if (keyCode == rightSoftKeyCode) {
			return 11;
		}
		try {
			// The game actions UP, DOWN, LEFT, RIGHT and FIRE map to actions 1 to 4 and 9. Anything
			// else, or a code that makes getGameAction throw, falls through to the keypad table.
			switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 3;
			case RIGHT:
				return 4;
			case FIRE:
				return 9;
			}
		} catch (Exception ex) {
		}

		// Keys 1, 3, 7 and 9 give actions 5 to 8, which scrollCamera uses for single-axis cursor
		// moves.
		switch (keyCode) {
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 3;
		case KEY_NUM6:
			return 4;
		case KEY_NUM1:
			return 6;
		case KEY_NUM3:
			return 5;
		case KEY_NUM7:
			return 8;
		case KEY_NUM9:
			return 7;
		case KEY_NUM5:
			return 9;
		case KEY_POUND:
			return 14;
		case KEY_NUM0:
			return 12;
		case KEY_STAR:
			return 13;
		}
		return -1;
	}

	/** Handles a key press: records held keys and dispatches the action to the menu/renderer. */
	public final void keyPressed(int keyCode) {
		if (!gameReady) {
			return;
		}
		lastKeyCode = keyCode;
		int action = keyToAction(lastKeyCode);

		// the fire key while a unit is moving requests cancelling the move
		if (gameState.world.movingUnit != null && action == 9 && (gameState.mode == 1 || gameState.mode == 2)) {
			gameState.world.pendingMove = true;
			return;
		}

		// input lock consumes all events except menu navigation
		if (gameState.mode != 0 && gameState.mode != 8 && inputLocked && (gameState.mode != 6 || Menu.variant != 0)) {
			return;
		}

		// dismiss an active message on keypress
		if (TileMap.messageActive) {
			TileMap.messageActive = false;
			gameState.world.needsRedraw = true;
		}

		// Held-key timing only starts on the map screens, so auto-repeat applies only there.
		if (!keyHeld && (gameState.mode == 1 || gameState.mode == 2)) {
			heldFrames = prevHeldFrames = 0;
			keyDownTime = System.currentTimeMillis();
			keyHeld = true;
		}

		// Cheat digits are recorded only on the menu screen. They are recorded before the 100 ms
		// debounce below, so digits entered quickly are still counted.
		if (gameState.mode == 0) {
			if (lastKeyCode == KEY_NUM1) {
				handleCheatDigit(1);
			} else if (lastKeyCode == KEY_NUM7) {
				handleCheatDigit(7);
			} else if (lastKeyCode == KEY_NUM3) {
				handleCheatDigit(3);
			} else if (lastKeyCode == KEY_NUM9) {
				handleCheatDigit(9);
			}
		}

		// Debounce: a press within 100 ms of the last handled one is dropped. For example, presses
		// at 1000 and 1060 ms handle only the first. Auto-repeat calls pass through this check
		// too.
		if (lastKeyTime + 100L > System.currentTimeMillis()) {
			return;
		}
		lastKeyTime = System.currentTimeMillis();

		try {
			// finished match: any key leaves it
			if (gameState.mode == 8) {
				if (Menu.variant == 0) {
					gameState.openMenu(false);
				} else {
					session.sendRequest(12, 0, null, false, true);
					exitPending = true;
				}
				return;
			}

			// soft key 1 opens the in-game menu
			if ((action == 10 || action == 13) && (gameState.mode == 1 || gameState.mode == 2)) {
				gameState.openMenu(true);
				return;
			}

			// unit screens: up/down scroll, back returns to the unit list
			if (gameState.mode == 3 || gameState.mode == 4 || gameState.mode == 5) {
				if (action == 1) {
					view.subScreen.scrollUp();
					return;
				}
				if (action == 2) {
					view.subScreen.scrollDown();
					return;
				}
				// Back from mode 4 or 5 returns to the unit list at the selected unit's index, or
				// 0 if that unit is not listed.
				if (gameState.mode != 3 && (action == 14 || action == 11)) {
					gameState.listIndex = 0;
					for (int index = 0; index < gameState.world.unitList.size(); index++) {
						if (gameState.world.selectedUnit.value == ((Unit) gameState.world.unitList.elementAt(index)).value) {
							gameState.listIndex = index;
							break;
						}
					}
					Main_2.playSound(282, 1, false);
					gameState.handleKey(3);
					if (Main_2.optionFlags[Main_2.hintsOption]) {
						gameState.world.showMessages(Main_2.readStringArray(219), null, false);
					}
					view.subScreen.reset();
					return;
				}
			}

			switch (gameState.mode) {

			// main and submenus
			case 0: {
				if (action == 1) {
					if (gameState.menuId != 9) {
						gameState.moveUp();
					}
					break;
				}
				if (action == 2) {
					if (gameState.menuId != 9) {
						gameState.moveDown();
					}
					break;
				}
				if (action == 9) {
					Main_2.playSound(282, 1, true);
					if (gameState.menuId < 21) {
						handleMenuAction(true);
					} else if ("".equals(gameState.softKeyCenter)) {
						handleSubmenuChoice(0);
					} else {
						handleSubmenuChoice(2);
					}
					break;
				}
				if (action == 14 || action == 11) {
					Main_2.playSound(282, 1, true);
					if (gameState.menuId < 21) {
						handleMenuAction(true);
					} else {
						handleSubmenuChoice(0);
					}
					break;
				}
				if (action != 13 && action != 10) {
					break;
				}
				for (int index = 0; index < cheatBuffer.length; index++) {
					cheatBuffer[index] = 0;
				}
				Main_2.playSound(282, 1, true);
				if (gameState.menuId < 21) {
					handleMenuAction(false);
				} else {
					handleSubmenuChoice(1);
				}
				break;
			}

			// map view
			case 1:
			case 2:
				switch (keyToAction(keyCode)) {

				case 9: {
					if (!hintShown) {
						handleTap();
					}
					break;
				}

				case 11: {
					// Steps to the next unit, wrapping around. For example, with 3 units index 2
					// goes to 0. If the selected unit is not in the list, listIndex keeps its old
					// value.
					for (int index = 0; index < gameState.world.unitList.size(); index++) {
						if (((Unit) gameState.world.unitList.elementAt(index)).value == gameState.world.selectedUnit.value) {
							gameState.listIndex = index;
							break;
						}
					}
					if (gameState.listIndex < gameState.world.unitList.size() - 1) {
						gameState.listIndex++;
					} else {
						gameState.listIndex = 0;
					}
					gameState.current = (Unit) gameState.world.unitList.elementAt(gameState.listIndex);
					gameState.world.selectUnit(gameState.current);
					clampSelection();
					gameState.world.advanceSelected();
					startCameraPan(gameState.world.selectedUnit.position);
					if (Main_2.optionFlags[Main_2.hintsOption] && !Menu.consumedHints[1]) {
						gameState.loadLabels((byte) 1);
					}
					break;
				}

				case 12: {
					Main_2.playSound(282, 1, false);
					beginGame();
					break;
				}

				case 14: {
					Main_2.playSound(282, 1, false);
					saveCursor();
					gameState.current = gameState.world.selectedUnit;
					gameState.handleKey(4);
					if (Main_2.optionFlags[Main_2.hintsOption]) {
						gameState.world.showMessages(new String[] {
							Main_2.getString(111), Main_2.getString(112),
							Main_2.getString(113) }, null, false);
					}
					view.subScreen.reset();
					break;
				}

				// scroll
				default:
					scrollCamera(keyToAction(lastKeyCode));
					break;
				}
				break;

			// unit list
			case 3: {
				// With an empty unit list, every key on this screen is ignored.
				if (!clampSelection()) {
					return;
				}
				switch (keyToAction(keyCode)) {

				case 3: { // left
					if (gameState.listIndex > 0) {
						gameState.listIndex--;
						Main_2.playSound(281, 1, false);
					}
					gameState.current = (Unit) gameState.world.unitList.elementAt(gameState.listIndex);
					gameState.world.selectUnit(gameState.current);
					view.subScreen.reset();
					gameState.handleKey(3);
					break;
				}

				case 4: { // right
					if (gameState.listIndex < gameState.world.unitList.size() - 1) {
						gameState.listIndex++;
						Main_2.playSound(281, 1, false);
						gameState.current = (Unit) gameState.world.unitList.elementAt(gameState.listIndex);
						gameState.world.selectUnit(gameState.current);
					}
					clampSelection();
					view.subScreen.reset();
					gameState.handleKey(3);
					break;
				}

				case 5: {
					// Points are spent only while age is below getLevel(). In online mode each
					// spend is also sent to the server.
					if (gameState.current.age < gameState.current.getLevel()) {
						gameState.current.increaseDefense();
						if (Menu.variant == 1) {
							session.sendMoveRequest(3, gameState.current.value, 0, false);
						}
						Main_2.playSound(282, 1, false);
					}
					view.subScreen.reset();
					break;
				}

				case 6: {
					if (gameState.current.age < gameState.current.getLevel()) {
						gameState.current.increaseLevel();
						if (Menu.variant == 1) {
							session.sendMoveRequest(3, gameState.current.value, 0, true);
						}
						Main_2.playSound(282, 1, false);
					}
					view.subScreen.reset();
					break;
				}

				// confirm
				case 9:
				case 10:
				case 13: {
					Main_2.playSound(282, 1, false);
					startCameraPan(gameState.world.selectedUnit.position);
					view.loadSprites();
					gameState.world.advanceSelected();
					updateMoveTarget();
					gameState.handleKey(1);
					break;
				}

				// back
				case 11:
				case 14: {
					Main_2.playSound(282, 1, false);
					restoreCursor();
					view.loadSprites();
					gameState.world.advanceSelected();
					updateMoveTarget();
					gameState.handleKey(1);
					break;
				}

				default:
					break;
				}
				break;
			}

			// target list / item choice
			case 4:
			case 5: {
				// fire
				if (action == 9 && gameState.mode == 4) {
					if (gameState.world.selectedUnit.actions.size() <= 0) {
						return;
					}
					Main_2.playSound(282, 1, false);
					MapObject entry;
					// Rank 1 entries heal by their level and rank 2 entries complete the selected
					// unit's action; both keep this screen open. Any other entry returns to the
					// map through handleKey(2).
					if ((entry = (MapObject) gameState.current.actions.elementAt(gameState.current.actionIndex)).type == 2) {
						if (entry.rank == 1) {
							if (Menu.variant == 1) {
								session.sendMoveRequest(5, gameState.current.value, entry.level, false);
							}
							gameState.current.heal(entry.level);
							view.subScreen.reset();
							break;
						}
						if (entry.rank == 2) {
							if (gameState.world.selectedUnit.actions.size() > 0) {
								if (Menu.variant == 1) {
									session.sendMoveRequest(4, gameState.world.selectedUnit.value, gameState.world.selectedUnit.actionIndex, true);
								}
								gameState.world.selectedUnit.dropItem(gameState.world);
							}
							view.subScreen.reset();
							break;
						}
					}

					restoreCursor();
					view.loadSprites();
					gameState.handleKey(2);
					if (Main_2.optionFlags[Main_2.hintsOption] && !Menu.consumedHints[4]) {
						gameState.loadLabels((byte) 4);
					}
				} else {
					// Only a mode 5 confirm (fire or soft key) skips this branch and uses the
					// chosen object.
					if (action != 10 && action != 13 && action != 9 || gameState.mode != 5) {
						// key 1 switches between the two lists
						if (action == 6) {
							Main_2.playSound(282, 1, false);
							if (gameState.mode == 4) {
								gameState.world.collectAt(gameState.entries, gameState.world.selectedUnit.position, true, true);
								gameState.cursor = 0;
								if (gameState.entries.size() == 0) {
									gameState.mapObject = null;
								} else {
									gameState.mapObject = (MapObject) gameState.entries.elementAt(gameState.cursor);
								}
								gameState.handleKey(5);
								if (Main_2.optionFlags[Main_2.hintsOption]) {
									gameState.world.showMessages(new String[] {
										Main_2.getString(114),
										Main_2.getString(115) }, null, false);
								}
							} else {
								gameState.handleKey(4);
								if (Main_2.optionFlags[Main_2.hintsOption]) {
									gameState.world.showMessages(new String[] {
										Main_2.getString(111), Main_2.getString(112),
										Main_2.getString(113) }, null, false);
								}
							}
							view.subScreen.reset();
						} else {
							// left
							if (action == 3) {
								if (gameState.mode == 4) {
									if (gameState.world.selectedUnit.actionIndex > 0) {
										gameState.world.selectedUnit.actionIndex--;
										Main_2.playSound(281, 1, false);
										view.subScreen.reset();
									}
								} else if (gameState.cursor > 0) {
									gameState.cursor--;
									gameState.mapObject = (MapObject) gameState.entries.elementAt(gameState.cursor);
									Main_2.playSound(281, 1, false);
									view.subScreen.reset();
								}
							} else {
								// right
								if (action == 4) {
									if (gameState.mode == 4) {
										if (gameState.world.selectedUnit.actionIndex < gameState.world.selectedUnit.actions.size() - 1) {
											gameState.world.selectedUnit.actionIndex++;
											Main_2.playSound(281, 1, false);
											view.subScreen.reset();
										}
									} else if (gameState.cursor < gameState.entries.size() - 1) {
										gameState.cursor++;
										gameState.mapObject = (MapObject) gameState.entries.elementAt(gameState.cursor);
										Main_2.playSound(281, 1, false);
										view.subScreen.reset();
									}
								} else if (gameState.mode == 4 && (action == 10 || action == 13 || action == 12)) {
									Main_2.playSound(282, 1, false);
									if (gameState.world.selectedUnit.actions.size() > 0) {
										if (Menu.variant == 1) {
											session.sendMoveRequest(4, gameState.world.selectedUnit.value, gameState.world.selectedUnit.actionIndex, true);
										}
										gameState.world.selectedUnit.dropItem(gameState.world);
									}
									gameState.handleKey(4);
									view.subScreen.reset();
								}
							}
						}
					} else {
						Main_2.playSound(282, 1, false);
						if (gameState.mapObject != null) {
							if (Menu.variant == 1) {
								session.sendMoveRequest(4, gameState.world.selectedUnit.value, gameState.mapObject.value, false);
							}
							gameState.world.selectedUnit.pickUp(gameState.world, gameState.mapObject);
							// After queuing, the list is rebuilt and the cursor reset to its first
							// entry. mapObject becomes null when the list is empty.
							gameState.world.collectAt(gameState.entries, gameState.world.selectedUnit.position, true, true);
							gameState.cursor = 0;
							if (gameState.entries.size() == 0) {
								gameState.mapObject = null;
							} else {
								gameState.mapObject = (MapObject) gameState.entries.elementAt(gameState.cursor);
							}
						}
						gameState.handleKey(5);
						view.subScreen.reset();
					}
				}
				break;
			}

			// automated turn replay
			case 6:
				// Back stops the replay in single player, and paint then shows the paused message.
				switch (keyToAction(keyCode)) {
				case 11:
				case 14: {
					if (Menu.variant == 0) {
						pathActive = false;
					}
					break;
				}
				case 12: // 0
					if (Menu.variant == 0) {
					} else if (Menu.variant == 1) {
					}
					break;
				}
				break;
			}
		} catch (IOException ex) {
		}
		return;
	}

	/** Clears the held-key flag when a key is released; auto-repeat stops here. */
	public final void keyReleased(int keyCode) {
		if (!gameReady) {
			return;
		}
		keyHeld = false;
	}

	/** Moves the cursor one step in the given direction, scrolling the map when it leaves the screen. */
	private void scrollCamera(int dir) {
		// Each key moves the cursor 2 half-tile units. If that takes it off screen, the view
		// shifts 4 and the cursor moves 2 more, leaving it where it was on screen. For example,
		// focusX 10 and offsetX 6 give 8, off screen, then offset 2 and cursor 6, still 4 apart.
		int oldX = gameState.world.offsetX;
		int oldY = gameState.world.offsetY;
		if (dir == 1) {
			moveCursorBy(-2, -2);
			if (isOffScreen()) {
				gameState.world.offsetX -= 4;
				gameState.world.offsetY -= 4;
				moveCursorBy(-2, -2);
			}
		} else if (dir == 3) {
			moveCursorBy(-2, 2);
			if (isOffScreen()) {
				gameState.world.offsetX -= 4;
				gameState.world.offsetY += 4;
				moveCursorBy(-2, 2);
			}
		} else if (dir == 4) {
			moveCursorBy(2, -2);
			if (isOffScreen()) {
				gameState.world.offsetX += 4;
				gameState.world.offsetY -= 4;
				moveCursorBy(2, -2);
			}
		} else if (dir == 2) {
			moveCursorBy(2, 2);
			if (isOffScreen()) {
				gameState.world.offsetY += 4;
				gameState.world.offsetX += 4;
				moveCursorBy(2, 2);
			}
		} else if (dir == 5) {
			moveCursorBy(0, -2);
			if (isOffScreen()) {
				gameState.world.offsetY -= 4;
				moveCursorBy(0, -2);
			}
		} else if (dir == 6) {
			moveCursorBy(-2, 0);
			if (isOffScreen()) {
				gameState.world.offsetX -= 4;
				moveCursorBy(-2, 0);
			}
		} else if (dir == 7) {
			moveCursorBy(2, 0);
			if (isOffScreen()) {
				gameState.world.offsetX += 4;
				moveCursorBy(2, 0);
			}
		} else if (dir == 8) {
			moveCursorBy(0, 2);
			if (isOffScreen()) {
				gameState.world.offsetY += 4;
				moveCursorBy(0, 2);
			}
		}
		// A full redraw is forced only when the offset changed.
		if (oldX != gameState.world.offsetX || oldY != gameState.world.offsetY) {
			gameState.world.needsRedraw = true;
		}
		updateMoveTarget();
	}

	/** Returns true when the cursor tile is projected outside the visible screen area. */
	private boolean isOffScreen() {
		int screenW = MapRenderer.screenWidth;
		int screenH = MapRenderer.screenHeight;
		GridPoint cell = new GridPoint(gameState.world.focusX - gameState.world.offsetX, gameState.world.focusY - gameState.world.offsetY);
		GridPoint screen = new GridPoint();
		MapRenderer.tileToScreen(cell, screen);
		// The bounds are strict: a projected point on the left or top edge (0) counts as off
		// screen.
		if (screen.column > 0 && screen.row > 0 && screen.column < screenW && screen.row < screenH) {
			return false;
		}
		return true;
	}

	/** Recomputes the camera screen position from the current cursor tile. */
	private void updateCamera() {
		GridPoint cell;
		MapRenderer.tileToScreen(cell = new GridPoint(gameState.world.focusX - gameState.world.offsetX, gameState.world.focusY - gameState.world.offsetY), gameState.world.cursor);
	}

	/** Computes the target values for the tile under the cursor and updates the camera position. */
	public final void updateMoveTarget() {
		GridPoint cell;
		MapObject entry;
		Unit target;
		int curX = gameState.world.focusX;
		int curY = gameState.world.focusY;
		hasTarget = 0;
		minDamage = -1;
		maxDamage = -1;

		// Cursor coordinates are in half tiles, and only positions with both values even sit on a
		// tile. For example, (6,4) is tile (3,2), while (7,4) never has a target.
		if (((curX | curY) & 1) != 0) {
			return;
		}

		cell = new GridPoint(curX >> 1, curY >> 1);
		if (gameState.world.selectedUnit.actions.size() > 0 && gameState.world.selectedUnit.canCastAt(cell)) {
			entry = (MapObject) gameState.world.selectedUnit.actions.elementAt(gameState.world.selectedUnit.actionIndex);
			target = gameState.world.unitAt(cell);
			// Rank 0 actions accept an empty tile, or a unit that has no energy and is not hidden.
			if (entry.rank == 0 && (target == null || target.energy <= 0 && !target.hidden)) {
				hasTarget = 1;
			}

			// Targets on other teams need line of sight unless the action is rank 0. minDamage is
			// the lower of the two.
			if (target != null && target.team != 0 && (gameState.world.hasLineOfSight(gameState.world.selectedUnit.position.column, gameState.world.selectedUnit.position.row, cell.column, cell.row) || entry.rank == 0)) {
				maxDamage = entry.computeMaxDamage(GridPoint.isqrt(cell.distanceSquared(gameState.world.selectedUnit.position)));
				minDamage = Math.min(maxDamage, entry.computeMinDamage(gameState.world.selectedUnit.defense, target.defense, gameState.world.ended ? 1 : 0));
				hasTarget = 1;
			}
		}

		updateCamera();
	}

	/** Moves the cursor tile by (dx, dy), clamping to the map bounds. */
	private void moveCursorBy(int dx, int dy) {
		GridPoint next = new GridPoint(gameState.world.focusX + dx, gameState.world.focusY + dy);
		int signX = dx < 0 ? -1 : dx == 0 ? 0 : 1;
		int signY = dy < 0 ? -1 : dy == 0 ? 0 : 1;
		// X is limited by rows and Y by cols. For example, rows 10 gives a max X of 18, the last
		// even value.
		int maxW = gameState.world.rows * 2 - 2;
		int maxH = gameState.world.cols * 2 - 2;
		// On overshoot one axis is clamped, and the other is pulled back by the same excess in
		// that axis's direction, so a diagonal step stays on its diagonal. For example, max 18,
		// cursor (18,6) and step (2,2) leave the cursor at (18,6).
		if (next.column > maxW) {
			gameState.world.focusX = maxW;
			gameState.world.focusY += dy;
			gameState.world.focusY -= (next.column - maxW) * signY;
			return;
		}
		if (next.row > maxH) {
			gameState.world.focusX += dx;
			gameState.world.focusX -= (next.row - maxH) * signX;
			gameState.world.focusY = maxH;
			return;
		}
		if (next.column < 0) {
			gameState.world.focusX = 0;
			gameState.world.focusY += dy;
			gameState.world.focusY -= (0 - next.column) * signY;
		} else if (next.row < 0) {
			gameState.world.focusX += dx;
			gameState.world.focusX -= (0 - next.row) * signX;
			gameState.world.focusY = 0;
		} else {
			gameState.world.focusX = next.column;
			gameState.world.focusY = next.row;
		}
	}

	/**
	 * Handles a main/submenu selection.
	 *
	 * @param confirm true for the fire or right soft key, false for the left soft key
	 */
	private void handleMenuAction(boolean confirm) {
		// screens that do not use the selected label
		switch (gameState.menuId) {
		case 1: {
			gameState.showMenu(gameState.previousId, Main_2.getString(16));
			return;
		}
		case 3: {
			gameState.showMenu(gameState.previousId, Main_2.getString(22));
			return;
		}
		case 10:
			return;
		case 14: {
			gameState.showMenu(gameState.previousId, Main_2.getString(20));
			return;
		}
		case 15: {
			gameState.world.startTurn = gameState.world.turnCount;
			if (Menu.variant == 1) {
				if (gameState.alternate) {
					gameState.handleKey(1);
					return;
				}
				gameState.handleKey(6);
				return;
			}
			if (!gameState.world.loaded) {
				gameState.handleKey(8);
				return;
			}
			gameState.handleKey(1);
			return;
		}
		case 16: {
			stopGame();
			gameState.showMenu(-1, null);
			return;
		}
		case 17: {
			if (!confirm) {
				Main_2.optionFlags[Main_2.hintsOption] = false;
				Main_2.saveOptions();
			}
			gameState.handleKey(gameState.savedMode);
			if (gameState.mode != 1 && gameState.mode != 2) {
				view.subScreen.reset();
			}
			return;
		}
		}

		// Labels are matched by their text, so menu entries can be reordered without changing what
		// they do.
		switch (gameState.menuId) {
		case -1: {
			String label = gameState.items[gameState.cursorPos];
			if (confirm) {
				if (label.equals(Main_2.getString(12))) {
					if (gameState.hasChoice) {
						gameState.showList(0, gameState.menuId, Main_2.readStringArray(184));
					} else {
						stopGame();
						gameState.showMenu(0, null);
					}
					return;
				}

				if (label.equals(Main_2.getString(21))) {
					gameState.showMenu(12, null);
					return;
				}
				
				if (label.equals(Main_2.getString(18))) {
					gameState.showMenu(11, null);
					return;
				}
				
				if (label.equals(Main_2.getString(17))) {
					gameState.showMenu(2, null);
					return;
				}
				
				if (label.equals(Main_2.getString(19))) {
					gameState.showMenu(13, null);
					return;
				}

				if (label.equals(Main_2.getString(7))) {
					loadLevel(0);
					return;
				}

				if (label.equals(Main_2.getString(13))) {
					gameState.showList(10, gameState.menuId, Main_2.readStringArray(185));
					return;
				}
			} else {
				if (gameState.hasChoice) {
					Main_2.stopSound(288);
					if (gameState.prevMode == 1 || gameState.prevMode == 2) {
						view.loadSprites();
					}
					gameState.handleKey(gameState.prevMode);
					return;
				}
			}
			break;
		}

		case 0: {
			if (confirm) {
				if (gameState.cursorPos == 0) {
					// new game
					gameState.showMenu(18, null);
					return;
				}

				if (gameState.cursorPos == 1) {
					// online game
					if (session == null) {
						try {
							session = new ConnectionHandler(this);
							session.start();
							gameState.showMenu(21, null);
							// This is Menu's own inputLocked, not the static one here; while set,
							// it blocks handleSubmenuChoice.
							gameState.inputLocked = true;
							return;
						} catch (Exception ex) {
						}
					}
				}
			} else {
				gameState.showMenu(-1, null);
				return;
			}
			break;
		}

		case 9: {
			if (confirm) {
				if (gameState.top == 10) {
					midlet.notifyDestroyed();
					return;
				}
				if (gameState.top == 0) {
					stopGame();
				}
				gameState.showMenu(gameState.top, null);
				return;
			}
			gameState.showMenu(gameState.left, null);
			break;
		}

		case 2: {
			if (confirm) {
				// Flags are indexed by cursor position, so the options list must follow the
				// optionFlags order.
				Main_2.optionFlags[gameState.cursorPos] = !Main_2.optionFlags[gameState.cursorPos];
				if (gameState.cursorPos == Main_2.musicOption) {
					if (Main_2.optionFlags[Main_2.musicOption]) {
						Main_2.playEffect(288);
					} else {
						Main_2.stopSound(288);
					}
				}

				// turning hints on shows them all again
				if (gameState.cursorPos == Main_2.hintsOption && Main_2.optionFlags[Main_2.hintsOption]) {
					for (int index = 0; index < Menu.consumedHints.length; index++) {
						Menu.consumedHints[index] = false;
					}
				}
				Main_2.saveOptions();
				return;
			}
			gameState.showMenu(-1, null);
			break;
		}

		case 13: {
			if (confirm) {
				if (gameState.cursorPos == 1) {
					gameState.showMenu(1, null);
					return;
				}
				if (gameState.cursorPos == 0) {
					gameState.showMenu(3, null);
					return;
				}
				if (gameState.cursorPos == 2) {
					gameState.showMenu(14, null);
					return;
				}
			} else {
				gameState.showMenu(-1, null);
				return;
			}
			break;
		}

		case 11:
		case 12: {
			if (confirm) {
				if (gameState.menuId == 12) {
					// Menu 12 loads and menu 11 saves. A load runs only on rows where Menu.enabled
					// is false, and a save only during a game. slotTypes maps each row to its
					// slot.
					if (!Menu.enabled[gameState.cursorPos]) {
						loadLevel(Menu.slotTypes[gameState.cursorPos]);
						return;
					}
				} else if (gameState.world.loaded) {
					Menu.saveNames[Menu.slotTypes[gameState.cursorPos]] = Main_2.currentTimestamp();
					Menu.saveFlags[Menu.slotTypes[gameState.cursorPos]] = 0;
					saveLevel(Menu.slotTypes[gameState.cursorPos]);
					// The row label shows the new save's timestamp at once.
					gameState.items[gameState.cursorPos] = Menu.saveNames[Menu.slotTypes[gameState.cursorPos]];
					return;
				}
			} else {
				gameState.showMenu(-1, null);
				return;
			}
			break;
		}

		case 18: {
			// Labels are compared in lower case; a label matching none keeps the previous
			// Menu.version.
			String label = gameState.items[gameState.cursorPos].toLowerCase();

			// select a game version and reset the game
			if (confirm) {
				if (label.equals(Main_2.getString(133).toLowerCase())) {
					Menu.version = 0;
				} else if (label.equals(Main_2.getString(134).toLowerCase())) {
					Menu.version = 1;
				} else if (label.equals(Main_2.getString(135).toLowerCase())) {
					Menu.version = 2;
				}

				resetGame();
				gameState.showMenu(15, null);
				return;
			}
			gameState.showMenu(0, null);
			break;
		}

		}
	}

	/** Handles a choice inside a submenu, by soft key index (0 confirm, 1 cancel, 2 center). */
	private void handleSubmenuChoice(int choice) {
		// Every choice is ignored while Menu's inputLocked is set.
		if (gameState.inputLocked) {
			return;
		}

		// Any exception here, including an IOException from a send or a call on a null session, is
		// swallowed and the screen stays as it was.
		try {
			switch (gameState.menuId) {
			case 21: {
				if (choice == 0) {
					if (gameState.cursorPos == 0) {
						session.sendRequest(1, 0, null, false, true);
						break;
					}
					if (gameState.cursorPos == 1) {
						Main_2.loadUserInfo();
						// A pendingSlot of -1 after loading the profile means the player is asked
						// for a name first.
						if (Menu.pendingSlot == -1) {
							Main_2.display.setCurrent(new NameInputBox(this));
							return;
						}
						session.sendRequest(2, Menu.pendingSlot, null, false, true);
						return;
					}
					if (gameState.cursorPos == 2) {
						Main_2.display.setCurrent(new NameInputBox(this));
						return;
					}
					if (gameState.cursorPos == 3) {
						stopGame();
						gameState.showMenu(-1, null);
						return;
					}
				}
				break;
			}
			
			case 22: {
				if (choice == 0) {
					gameState.showMenu(21, null);
					return;
				}
				break;
			}

			case 25: {
				if (choice == 2) {
					if (gameState.itemCount > 0) {
						exitPending = false;
						awaitingReply = false;
						session.sendRequest(4, gameState.indices[gameState.cursorPos], null, false, true);
						gameState.alternate = false;
					}
				} else {
					if (choice == 0) {
						exitPending = false;
						awaitingReply = false;
						session.sendRequest(5, 0, null, false, true);
						break;
					}
					if (choice == 1) {
						stopGame();
						gameState.showMenu(-1, null);
					}
				}
				break;
			}

			case 26: {
				if (choice == 0) {
					if (gameState.alternate) {
						break;
					}
					sessionEnded = false;
					session.sendRequest(8, gameState.savedPage, null, false, false);
					gameState.showMenu(30, null);
					return;
				}
				if (choice == 2) {
					break;
				}
				if (choice == 1) {
					if (gameState.alternate) {
						session.sendRequest(7, 0, null, false, true);
						session.sendRequest(5, 0, null, false, true);
					} else {
						session.sendRequest(12, 0, null, false, true);
						exitPending = true;
					}
					return;
				}
				break;
			}

			case 28: {
				if (choice == 0) {
					if (gameState.itemCount > 0) {
						gameState.savedRow = gameState.counts[gameState.cursorPos];
						session.sendRequest(6, gameState.savedRow, null, false, true);
						gameState.alternate = true;
					}
				} else {
					if (choice == 2) {
						break;
					}
					if (choice == 1) {
						session.sendRequest(12, 0, null, false, true);
						exitPending = true;
						break;
					}
				}
				break;
			}

			case 29: {
				if (choice == 0) {
					session.sendRequest(10, gameState.bestScore, null, false, true);
					session.sendRequest(13, gameState.savedRow, null, false, true);
				} else {
					if (choice == 1) {
						session.sendRequest(11, 0, null, false, false);
						gameState.showMenu(26, null);
						return;
					}
				}
				break;
			}

			case 30: {
				if (choice == 0) {
					break;
				}
				if (choice == 2) {
					break;
				}
				if (choice == 1) {
					session.sendRequest(9, 0, null, false, true);
					session.sendRequest(12, 0, null, false, true);
					exitPending = true;
					sessionEnded = true;
				}
				break;
			}

			case 31: {
				if (choice != 1) {
					Main_2.display.setCurrent(new NameInputBox(this));
					return;
				}
				break;
			}

			case 32: {
				if (choice != 1) {
					stopGame();
					gameState.showMenu(-1, null);
					return;
				}
				break;
			}
			}
		} catch (Exception ex) {
		}
	}

	/** Draws a frame and runs the per-frame updates (splash, turn replay, camera pan, hints). */
	public final void paint(Graphics graphics) {
		// build the game once the splash images have been shown
		if (assetsReady && !gameReady) {
			// Runs on the first paint after the second splash image sets assetsReady. gameState
			// and view stay null until then.
			setupGame();
		}

		// This block stops running once stage 1 releases overlayImage; until then stage 0 redraws
		// every frame.
		if (!assetsReady && MapRenderer.overlayImage != null) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
			if (splashStage == 0) {
				// The image is centred: the subtraction binds before >>, so width 240 and an image
				// of 100 give x 70.
				graphics.drawImage(MapRenderer.frameImage, MapRenderer.screenWidth - MapRenderer.frameImage.getWidth() >> 1, MapRenderer.screenHeight - MapRenderer.frameImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				splashVisible = true;
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
				graphics.drawImage(MapRenderer.overlayImage, MapRenderer.screenWidth - MapRenderer.overlayImage.getWidth() >> 1, MapRenderer.screenHeight - MapRenderer.overlayImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				// Restarting the timer gives the second image its own 2 s.
				startTime = System.currentTimeMillis();
				splashVisible = true;
				MapRenderer.overlayImage = null;
				MapRenderer.frameImage = null;
				assetsReady = true;
			}
		}

		// go to the next splash stage, then to the menu, after two seconds
		if (splashVisible && startTime + 2000L < System.currentTimeMillis()) {
			if (splashStage == 0) {
				splashStage++;
			} else {
				splashVisible = false;
				if (gameState != null) {
					gameState.openMenu(false);
				}
			}
		}

		if (gameState != null) {
			// All paint-time state updates hold the Menu.instance lock.
			synchronized (Menu.instance) {
				// animate automatic turn replay
				if (gameState.mode == 6) {
					if (Menu.variant == 0) {
						// beginGame sets frameCount to 0, so the first two frames of a replay are
						// drawn before any step runs.
						if (!hintShown && frameCount > 1) {
							updateMovement();
						}
					} else if (movingUnit != null && stepUnitTowards(movingUnit, moveDestination, moveStep)) {
						session.release();
					}
				}
				gameState.tick();
				if (gameState.mode == 1 || gameState.mode == 2) {
					if (panning) {
						tickCameraPan();
					}
					updateMoveTarget();
				}

				// show tutorial hints that have not been shown yet
				if (!inputLocked && gameState.world.loaded && Main_2.optionFlags[Main_2.hintsOption] 
						&& gameState.mode != 0) {
					// At most one hint is loaded per frame, in this priority order.
					if (!Menu.consumedHints[5] && gameState.world.selectedUnit.movesLeft < 2) {
						gameState.loadLabels((byte) 5);
					} else if (!Menu.consumedHints[3]) {
						// The range is squared so it can be compared with distanceSquared. For
						// example, attackRange 3 gives 9.
						int range = gameState.world.selectedUnit.attackRange * gameState.world.selectedUnit.attackRange;
						for (int index = 0; index < gameState.world.units.length; index++) {
							Unit unit;
							if ((unit = gameState.world.units[index]).team == 1 && 
									gameState.world.selectedUnit.position.distanceSquared(unit.position) <= range && unit.energy > 0) {
								gameState.loadLabels((byte) 3);
								break;
							}
						}
					} else if (!Menu.consumedHints[8]) {
						for (int index = 0; index < gameState.world.units.length; index++) {
							Unit unit;
							if ((unit = gameState.world.units[index]).team == 1 && unit.energy <= 0 && 
									gameState.world.selectedUnit.position.equals(unit.position)) {
								gameState.loadLabels((byte) 8);
								break;
							}
						}
					}
				}
			}
		}

		if (!splashVisible && view != null) {
			synchronized (Menu.instance) {
				view.paint(graphics);
				frameCount++;

				// check the map triggers
				if ((gameState.mode == 1 || gameState.mode == 2 || gameState.mode == 6) && !hintShown) {
					processTriggers();
				}

				if (gameState.mode == 6 && Menu.variant == 0 && !pathActive) {
					MapRenderer.drawPausedMessage(graphics);
				}
			}
		}

		// heldFrames counts painted frames while a key is down; run() reads it for auto-repeat.
		if (keyHeld) {
			heldFrames += 1;
		}
		// hintShown clears 3 s after hintStartTime. Until then, fire taps and triggers are
		// ignored.
		if (hintShown && hintStartTime + 3000L < System.currentTimeMillis()) {
			hintShown = false;
		}
	}

	/** Advances the automatic turn replay. Called once per frame from paint. */
	private void updateMovement() {
		int moved = 0;
		// Phase 3 asks stepAi for the next step. True means the replay is over and control returns
		// to the map.
		if (movePhase == 3) {
			boolean reached;
			if (!(reached = gameState.world.stepAi())) {
				if (gameState.world.activeUnit != null) {
					// follow the path unit while the replay runs
					if (pathActive && !TileMap.isFogged(gameState.world.tiles[gameState.world.activeUnit.position.column][gameState.world.activeUnit.position.row])) {
						gameState.world.centerOn(gameState.world.activeUnit.position, false);
					}
					// During an active replay on an unflagged tile, the step is animated through
					// phase 5. Otherwise applyPathStep carries it out at once and moved is set.
					if (pathActive && !TileMap.isFogged(gameState.world.tiles[gameState.world.activeUnit.position.column][gameState.world.activeUnit.position.row])) {
						if (pathActive) {
							movePhase = 5; // wait
							lastMoveTime = System.currentTimeMillis();
						}
					} else {
						gameState.world.advanceSelected();
						restoreCursor();
						moved = 1;
					}
					applyPathStep();
				}
			} else {
				gameState.handleKey(1);
				gameState.world.advanceSelected();
				restoreCursor();
				updateMoveTarget();
				inputLocked = false;
			}
		} else if (gameState.world.activeUnit != null) {
			// play back the unit's queued steps
			if (gameState.world.activeUnit.plan[0][gameState.world.activeUnit.planStep] == gameState.world.activeUnit.pieceCount) {
				// planStep advances here only in single player.
				if (stepUnitTowards(gameState.world.activeUnit, null, gameState.world.activeUnit.plan[0][gameState.world.activeUnit.planStep]) && Menu.variant == 0) {
					gameState.world.activeUnit.planStep++;
				}
			} else if (gameState.world.activeUnit.targets[gameState.world.activeUnit.plan[1][gameState.world.activeUnit.planStep]] != null) {
				if (stepUnitTowards(gameState.world.activeUnit, gameState.world.activeUnit.targets[gameState.world.activeUnit.plan[1][gameState.world.activeUnit.planStep]].position, gameState.world.activeUnit.plan[0][gameState.world.activeUnit.planStep]) && Menu.variant == 0) {
					gameState.world.activeUnit.planStep++;
				}
			} else {
				gameState.handleKey(1);
				gameState.world.advanceSelected();
				restoreCursor();
				updateMoveTarget();
				inputLocked = false;
			}
		}

		// check triggers and continue at once when a step was skipped
		if (!hintShown) {
			processTriggers();
			// Steps done at once recurse, so a run of them completes within one frame. The
			// frameCount check keeps this from happening on the first frames.
			if (moved != 0 && gameState.world.loaded && gameState.mode == 6 && 
					frameCount > 2) {
				updateMovement();
			}
		}
	}

	/**
	 * Advances the step state machine for a unit; returns true when the step is done.
	 *
	 * @param targetIndex action slot used for the step
	 */
	private boolean stepUnitTowards(Unit unit, GridPoint dest, int targetIndex) {
		// Phases: 5 waits 500 ms and faces the target, 2 acts after stepDelayMs, 0 waits for
		// tickFadeEffect, 1 checks a move, and 3 hands back to updateMovement. Returning true ends
		// the step.
		if (movePhase == 0 && !gameState.world.tickFadeEffect()) {
			movePhase = 3;
			return true;
		}
		if (movePhase == 2 && lastMoveTime + stepDelayMs < System.currentTimeMillis()) {
			if (!gameState.world.tickWaitEffect()) {
				unit.actionIndex = targetIndex;
				if (!unit.performAction(dest, gameState.world)) {
					movePhase = 3;
					return true;
				}
				movePhase = 0;
				lastMoveTime = System.currentTimeMillis();
			}
		} else if (movePhase == 5) {
			// A move step (slot equal to pieceCount) skips the facing wait and goes to phase 1.
			if (targetIndex == unit.pieceCount) {
				if (Menu.variant == 1) {
					gameState.world.movingUnit = null;
				}
				gameState.world.isStillMoving(unit);
				movePhase = 1;
			} else if (lastMoveTime + 500L < System.currentTimeMillis()) {
				unit.faceToward(dest);
				lastMoveTime = System.currentTimeMillis();
				movePhase = 2;
			}
		} else if (movePhase == 1) {
			// In single player, phase 1 repeats every frame until isStillMoving fails.
			if (Menu.variant == 0 && !gameState.world.isStillMoving(unit)) {
				movePhase = 3;
				return true;
			}

			// Online moves play the whole path in one frame: each queued step taken by
			// stepAlongRoute(0) is applied until none are left.
			if (Menu.variant == 1) {
				gameState.world.computePath(unit.position.column, unit.position.row, -1, dest.column, dest.row);
				gameState.world.planPath(unit, dest, 0);
				while (unit.stepAlongRoute(0, true, false)) {
					gameState.world.commitMove(unit, !TileMap.isFogged(gameState.world.tiles[unit.position.column][unit.position.row]));
					gameState.world.liftFog(true);
				}
				gameState.world.markPath();
				inputLocked = false;
				movingUnit = null;
				return true;
			}
		}
		return false;
	}

	/** Carries out the path unit's current step when the replay is stopped or the unit stands on a flagged tile. */
	private void applyPathStep() {
		// Any exception, for example a step index past the end or a null target, ends the call
		// silently.
		try {
			if (gameState.world.activeUnit.plan[0][gameState.world.activeUnit.planStep] == gameState.world.activeUnit.pieceCount) {
				gameState.world.activeUnit.stepAlongRoute(gameState.world.activeUnit.routeSlot, true, false);
				// The step is carried out here only when the replay is stopped or the unit is on a
				// flagged tile; otherwise updateMovement animates it.
				if (!pathActive || TileMap.isFogged(gameState.world.tiles[gameState.world.activeUnit.position.column][gameState.world.activeUnit.position.row])) {
					gameState.world.commitMove(gameState.world.activeUnit, false);
					movePhase = 3;
					gameState.world.activeUnit.planStep++;
				}
			} else if (!pathActive || TileMap.isFogged(gameState.world.tiles[gameState.world.activeUnit.position.column][gameState.world.activeUnit.position.row])) {
				gameState.world.activeUnit.actionIndex = gameState.world.activeUnit.plan[0][gameState.world.activeUnit.planStep];
				gameState.world.activeUnit.performAction(gameState.world.activeUnit.targets[gameState.world.activeUnit.plan[1][gameState.world.activeUnit.planStep]].position, gameState.world);
				movePhase = 3;
				gameState.world.activeUnit.planStep++;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/** Saves the current camera offset so it can be restored later. */
	private void saveCursor() {
		gameState.world.savedOffsetX = gameState.world.offsetX;
		gameState.world.savedOffsetY = gameState.world.offsetY;
	}

	/** Restores the camera offset saved by {@link #saveCursor()}. */
	public final void restoreCursor() {
		gameState.world.offsetX = gameState.world.savedOffsetX;
		gameState.world.offsetY = gameState.world.savedOffsetY;
		gameState.world.needsRedraw = true;
	}

	/** Handles the fire key on the map: moves, selects or acts on the tile under the cursor. */
	private void handleTap() {
		Main_2.playSound(282, 1, false);
		int curX = gameState.world.focusX;
		int curY = gameState.world.focusY;
		if (((curX | curY) & 1) != 0) {
			return;
		}
		GridPoint cell = new GridPoint(curX >> 1, curY >> 1);
		Unit target = gameState.world.unitAt(cell);
		MapObject entry = null;
		// Only a type 4 action counts as the selected action here.
		if (gameState.world.selectedUnit.actions.size() > 0 && (entry = (MapObject) gameState.world.selectedUnit.actions.elementAt(gameState.world.selectedUnit.actionIndex)).type != 4) {
			entry = null;
		}
		// use the selected action on the tile
		if (entry != null && entry.rank == 0 && (target == null || target.energy <= 0 || !target.hidden)) {
			commitUnitMove(gameState.world.selectedUnit, cell);
			return;
		} 
		
		// no living unit on the tile: move there
		if (target == null || target.energy <= 0) {
			int spent;
			// tapping a tile on the drawn path starts the move
			if ((spent = gameState.world.selectedUnit.indexOfPosition(cell)) != -1) {
				for (int index = 0; index < spent; index++) {
					gameState.world.selectedUnit.queues[0].removeElementAt(0);
				}
				gameState.world.markPath();
				gameState.world.selectedUnit.stepAlongRoute(0, false, true);
				gameState.world.movingUnit = gameState.world.selectedUnit;
				gameState.world.pendingMove = false;
				return;
			}
			// draw the movement path to the tapped tile
			gameState.world.computePath(gameState.world.selectedUnit.position.column, gameState.world.selectedUnit.position.row, -1, cell.column, cell.row);
			// A failed path leaves no partial route queued.
			if (!gameState.world.planPath(gameState.world.selectedUnit, cell, 0)) {
				gameState.world.selectedUnit.queues[0].removeAllElements();
			}
			gameState.world.markPath();
			if (!Main_2.optionFlags[Main_2.hintsOption] || Menu.consumedHints[2]) {
				return;
			}
			gameState.loadLabels((byte) 2);
		} else if (target.energy > 0) {
			if (target.hidden && target.energy > 0) {
				// tapping the selected unit opens its action list
				if (target == gameState.world.selectedUnit) {
					saveCursor();
					gameState.current = gameState.world.selectedUnit;
					gameState.handleKey(4);
					if (Main_2.optionFlags[Main_2.hintsOption]) {
						gameState.world.showMessages(new String[] {
							Main_2.getString(111), Main_2.getString(112),
							Main_2.getString(113) }, null, false);
					}
					view.subScreen.reset();
					return;
				} 
				
				gameState.world.selectUnit(target);
				if (Main_2.optionFlags[Main_2.hintsOption] && !Menu.consumedHints[1]) {
					gameState.loadLabels((byte) 1);
				}
			} else {
				// Attacking another team needs line of sight; without it, a message is shown at
				// the target.
				if (target.team != 0 && gameState.world.selectedUnit.actions.size() > 0 && ((MapObject) gameState.world.selectedUnit.actions.elementAt(gameState.world.selectedUnit.actionIndex)).type == 4) {
					if (!gameState.world.hasLineOfSight(gameState.world.selectedUnit.position.column, gameState.world.selectedUnit.position.row, cell.column, cell.row)) {
						gameState.world.showMessages(Main_2.readStringArray(116), target.position, true);
						return;
					}
					commitUnitMove(gameState.world.selectedUnit, cell);
				}
			}
		}
	}

	/** Uses the unit's current action on the given tile. */
	private void commitUnitMove(Unit unit, GridPoint cell) {
		gameState.world.selectedUnit.faceToward(cell);
		// In online mode the action is sent before it is applied locally.
		if (Menu.variant == 1) {
			try {
				session.sendSlotAction(2, unit, cell, unit.actionIndex);
			} catch (IOException ex) {
			}
		}
		unit.performAction(cell, gameState.world);
		if (Main_2.optionFlags[Main_2.hintsOption]) {
			for (int index = 0; index < gameState.world.units.length; index++) {
				Unit other;
				// The hint shows when any kind 1 unit has exactly 0 energy, and only until it is
				// consumed.
				if ((other = gameState.world.units[index]).team == 1 && other.energy == 0) {
					if (Menu.consumedHints[7]) {
						return;
					}
					gameState.loadLabels((byte) 7);
					return;
				}
			}
		}
	}

	/** Counts a turn and toggles the day/night flag (ended), with a message, every few turns. */
	public final void updateTurnHint() {
		gameState.world.elapsed++;
		// ended flips every 15 turns in single player and every 30 turns online. For example,
		// counter 30 flips it in both modes.
		int period = Menu.variant == 0 ? 15 : 30;
		if (gameState.world.elapsed % period == 0) {
			gameState.world.ended = !gameState.world.ended;
			if (gameState.world.ended) {
				gameState.world.showMessages(Main_2.readStringArray(222), null, false);
			} else {
				gameState.world.showMessages(Main_2.readStringArray(221), null, false);
			}
		}
	}

	/** Ends the player's turn and starts the turn replay. */
	private void beginGame() {
		gameState.world.movingUnit = null;
		gameState.handleKey(6);
		if (Menu.variant == 0) {
			// autosave to slot 0
			Menu.saveFlags[0] = 0;
			saveLevel(0);
			gameState.extraOption = true;
			updateTurnHint();
			lastMoveTime = System.currentTimeMillis();
			movePhase = 3;
			saveCursor();
			pathActive = true;
			gameState.world.resetUnitPaths();
			frameCount = 0;
			if (Main_2.optionFlags[Main_2.hintsOption] && !Menu.consumedHints[6]) {
				gameState.loadLabels((byte) 6);
			}
		} else if (Menu.variant == 1) {
			updateTurnHint();
			saveCursor();
			gameState.world.resetUnitRoutes();
			try {
				session.sendMoveRequest(1, 0, 0, false);
			} catch (IOException ex) {
			}
		}
	}

	/** Keeps the selected unit valid after the unit list changes length; false when the list is empty. */
	private boolean clampSelection() {
		if (gameState.world.unitList.size() > 0) {
			// For example, listIndex 4 with 3 units becomes 2, and that unit is selected.
			if (gameState.listIndex > gameState.world.unitList.size() - 1) {
				gameState.listIndex = gameState.world.unitList.size() - 1;
				gameState.current = (Unit) gameState.world.unitList.elementAt(gameState.listIndex);
				gameState.world.selectUnit(gameState.current);
				return true;
			}
			return true;
		}
		return false;
	}

	/** Matches the digit keys against the hidden cheat key sequences. */
	private void handleCheatDigit(int digit) {
		// Cheat codes only take effect in a running single player game.
		if (!gameState.world.loaded || Menu.variant == 1) {
			return;
		}

		// shift the rolling buffer
		int sum = 0;
		// Shifts the buffer one place left and sums the three kept digits as it goes. For example,
		// {0,1,3,1} becomes {1,3,1,_} with sum 131.
		for (int index = 0; index < cheatBuffer.length - 1; index++) {
			sum = sum * 10 + cheatBuffer[index + 1];
			cheatBuffer[index] = cheatBuffer[index + 1];
		}
		cheatBuffer[cheatBuffer.length - 1] = digit;
		int code;
		// code is the last four digits read as one decimal number. For example, pressing 1, 3, 1,
		// 7 leaves the buffer {1,3,1,7} and code 1317. Only the digits 1, 3, 7 and 9 ever reach
		// this method, so every code is built from those digits.
		if ((code = sum * 10 + cheatBuffer[cheatBuffer.length - 1]) == 1317) {
			clearCheatBuffer();
			MapRenderer.showEffects = !MapRenderer.showEffects;
			return;
		}

		if (code == 1719) {
			try {
				clearCheatBuffer();

				// max out movement for every unit
				for (int index = 0; index < gameState.world.unitList.size(); index++) {
					Unit unit;
					(unit = (Unit) gameState.world.unitList.elementAt(index)).maxMoves = 200;
					unit.movesLeft = 200;
				}
				return;
			} catch (Exception ex) {
				return;
			}
		}

		if (code == 1311) {
			try {
				clearCheatBuffer();

				// six moves for the selected unit
				gameState.world.selectedUnit.maxMoves = 6;
				gameState.world.selectedUnit.movesLeft = 6;
				return;
			} catch (Exception ex) {
				return;
			}
		}

		if (code == 1331) {
			try {
				clearCheatBuffer();
				Main_2.deleteSaveGame();
				Menu.initSaveSlots();
				return;
			} catch (Exception ex) {
				return;
			}
		}

		if (code == 1971) {
			clearCheatBuffer();
			MapRenderer.showDebug = !MapRenderer.showDebug;
			return;
		}

		if (code == 1973) {
			clearCheatBuffer();
			MapRenderer.paused = !MapRenderer.paused;
			return;
		}

		if (code == 1977) {
			clearCheatBuffer();
			MapRenderer.useBackBuffer = !MapRenderer.useBackBuffer;
			if (MapRenderer.useBackBuffer) {
				view.createBuffers();
			}
			return;
		}

		if (code == 9177) {
			clearCheatBuffer();
			MapRenderer.showTiles = !MapRenderer.showTiles;
			return;
		}

		if (code == 3111) {
			clearCheatBuffer();
			loadLevelVariant(0);
			return;
		}

		if (code == 3113) {
			clearCheatBuffer();
			loadLevelVariant(1);
			return;
		}

		if (code == 3117) {
			clearCheatBuffer();
			loadLevelVariant(2);
			return;
		}

		if (code == 3119) {
			clearCheatBuffer();
			loadLevelVariant(3);
			return;
		}

		if (code == 3131) {
			clearCheatBuffer();
			loadLevelVariant(4);
			return;
		}

		if (code == 3133) {
			clearCheatBuffer();
			loadLevelVariant(5);
			return;
		}

		if (code == 3137) {
			clearCheatBuffer();
			loadLevelVariant(6);
			return;
		}

		if (code == 3139) {
			clearCheatBuffer();
			loadLevelVariant(7);
			return;
		}

		if (code == 3171) {
			clearCheatBuffer();
			loadLevelVariant(8);
			return;
		}

		if (code == 3173) {
			clearCheatBuffer();
			loadLevelVariant(9);
			return;
		}

		if (code == 3177) {
			clearCheatBuffer();
			loadLevelVariant(10);
			return;
		}

		if (code == 3179) {
			clearCheatBuffer();
			loadLevelVariant(11);
			return;
		}

		if (code == 3191) {
			clearCheatBuffer();
			loadLevelVariant(12);
			return;
		}

		if (code == 9133) {
			clearCheatBuffer();
			for (int index = 0; index < gameState.world.unitList.size(); index++) {
				Unit unit;
				(unit = (Unit) gameState.world.unitList.elementAt(index)).experience = 50000;
			}
			return;
		}

		if (code == 9137) {
			clearCheatBuffer();
			resetUnitTurns();
		}
	}

	/** Resets the hidden key buffer after a matched cheat code. */
	private void clearCheatBuffer() {
		for (int index = 0; index < cheatBuffer.length; index++) {
			cheatBuffer[index] = 0;
		}
	}

	/** Restores a saved game from the given slot. */
	private void loadLevel(int slot) {
		byte[] bytes;
		// A null slot leaves the game untouched.
		if ((bytes = Main_2.loadSaveData(slot)) != null) {
			DataReader reader = new DataReader(new ByteArrayInputStream(bytes));
			// World state is read before menu state, the order saveLevel writes them.
			gameState.world.readState(reader);
			gameState.loadState(reader);
			gameState.handleKey(1);
			Main_2.stopSound(288);
			inputLocked = false;
		}
	}

	/** Writes the current game to the given save slot. */
	private void saveLevel(int slot) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PacketWriter writer = new PacketWriter(buffer);
		// Write order must match the read order in loadLevel.
		gameState.world.writeState(writer);
		gameState.saveState(writer);
		Main_2.saveGame(slot, buffer.toByteArray());
	}

	/** Checks the map triggers and shows their messages or results. */
	private void processTriggers() {
		int flag = 0;
		// Protected units lost in single player: the game ends with message 217 and no trigger is
		// checked.
		if (gameState.world.turnsLeft <= 0 && Menu.variant == 0) {
			gameState.world.startTurn = 217;
			flag = 1;
		}

		// show the message of the first trigger that fires
		int index = 0;
		// Only the first firing trigger whose turn is not -1 sets startTurn. A type 2 trigger ends
		// a single player game below; any other type opens menu 15.
		while (flag == 0 && index < gameState.world.spawners.length) {
			if (gameState.world.spawners[index].turn == -1 || !gameState.world.triggerSpawner(gameState.world.spawners[index].sourceId, false)) {
				index++;
				continue;
			}
			gameState.world.startTurn = gameState.world.spawners[index].turn;
			if (gameState.world.spawners[index].type == 2) {
				flag = 1;
			} else {
				gameState.showMenu(15, null);
			}
			break;
		}

		// a type 2 trigger ends a single player game
		if (flag != 0 && Menu.variant == 0) {
			gameState.showMenu(15, null);
			gameState.world.loaded = false;
			gameState.pendingAction = 2;
			return;
		}

		// type 1 triggers change the level or end the game
		for (int index2 = 0; index2 < gameState.world.spawners.length; index2++) {
			if (gameState.world.spawners[index2].type == 1 && gameState.world.triggerSpawner(gameState.world.spawners[index2].sourceId, false)) {
				// An action of -1 does nothing and 127 ends the game (online: request 15 and mode
				// 8). Any other value is the level to load.
				if (gameState.world.spawners[index2].nextLevel == -1 || gameState.world.spawners[index2].nextLevel == 127) {
					if (gameState.world.spawners[index2].nextLevel == 127) {
						gameState.world.loaded = false;
						gameState.pendingAction = 1;
						if (Menu.variant == 1) {
							try {
								session.sendRequest(15, 1, null, false, false);
							} catch (IOException ex) {
							}
							gameState.mode = 8;
						} else {
							gameState.world.startTurn = 186;
							gameState.showMenu(15, null);
						}
					}
				} else {
					loadLevelVariant(gameState.world.spawners[index2].nextLevel);
					gameState.world.movingUnit = null;
				}
			}
		}
	}

	/** Leaves the current game and tears down any active session. */
	public final void stopGame() {
		gameState.world.loaded = false;
		gameState.hasChoice = false;
		exitPending = false;
		awaitingReply = false;
		Menu.variant = 0;
		// variant returns to 0, so later checks treat the next game as single player.
		if (session != null) {
			session.stopSession();
			session = null;
			Runtime.getRuntime().gc();
			return;
		}
		return;
	}

	/** Loads a level, carrying the progress of team 0 units over. */
	private void loadLevelVariant(int level) {
		// Team 0 units are kept so their progress can be copied by id after the load. Units absent
		// from the new level are dropped.
		Vector vector = new Vector<>();
		for (int index = 0; index < gameState.world.units.length; index++) {
			if (gameState.world.units[index].team == 0) {
				vector.addElement(gameState.world.units[index]);
			}
		}

		gameState.world.readLevel(gameState.world.openStream(level), false, null);

		for (int index = 0; index < gameState.world.units.length; index++) {
			if (gameState.world.units[index].team == 0) {
				for (int index2 = 0; index2 < vector.size(); index2++) {
					Unit unit;
					if ((unit = (Unit) vector.elementAt(index2)).value == gameState.world.units[index].value) {
						gameState.world.units[index].experience = unit.experience;
						gameState.world.units[index].age = unit.age;
						// The actions Vector is shared with the old unit, not copied.
						gameState.world.units[index].actions = unit.actions;
						gameState.world.units[index].strength = unit.strength;
						gameState.world.units[index].defense = unit.defense;
						gameState.world.units[index].recomputeStats();
						gameState.world.units[index].resetStats();
					}
				}
			}
		}

		gameState.world.refreshUnitList();
		gameState.showMenu(15, null);
		inputLocked = false;
		resetUnitTurns();
		if (gameState.world.unitList.size() > 0) {
			gameState.world.centerOn(((Unit) gameState.world.unitList.firstElement()).position, true);
		}
	}

	/** Removes rank 2 actions from units 0 to 2 and resets their action index. */
	private void resetUnitTurns() {
		for (int index = 0; index < gameState.world.units.length; index++) {
			Unit unit;
			// Only units with id 0, 1 or 2 are changed, and kept actions keep their order.
			if ((unit = gameState.world.units[index]).value == 0 || unit.value == 1 || unit.value == 2) {
				Vector vector = new Vector<>();
				for (int index2 = 0; index2 < unit.actions.size(); index2++) {
					MapObject entry;
					if ((entry = (MapObject) unit.actions.elementAt(index2)).rank != 2) {
						vector.addElement(entry);
					}
				}
				unit.actions = vector;
				unit.actionIndex = 0;
			}
		}
	}

	/**
	 * Starts a smooth pan of the camera and the cursor to the given tile.
	 *
	 * @param target tile to pan to
	 */
	private void startCameraPan(GridPoint target) {
		GridPoint mirror = new GridPoint(target.column * 2 - gameState.world.offsetX, target.row * 2 - gameState.world.offsetY);
		GridPoint center;
		(center = new GridPoint()).set(MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2);
		MapRenderer.screenToTile(center, mirror);
		cameraStart = new GridPoint(gameState.world.offsetX, gameState.world.offsetY);
		cameraDelta = new GridPoint((target.column << 1) - mirror.column * 2 - cameraStart.column, (target.row << 1) - mirror.row * 2 - cameraStart.row);
		unitStart = new GridPoint(gameState.world.focusX, gameState.world.focusY);
		unitDelta = new GridPoint(target.column * 2 - unitStart.column, target.row * 2 - unitStart.row);
		// Input stays locked until tickCameraPan finishes.
		panning = true;
		inputLocked = true;
		panStep = 0;
		gameState.world.needsRedraw = true;
	}

	/** Advances the active camera pan by one step. */
	private void tickCameraPan() {
		// panStep rises 20 per paint, so a pan takes five frames. For example, start 10 and delta
		// 20 at step 40 give 10 + 20*40/100 = 18. On the frame that reaches 100 no interpolation
		// runs; the pan ends by setting the path target on the selected unit.
		panStep += 20;
		if (panStep >= 100) {
			panStep = 100;
			panning = false;
			inputLocked = false;
			gameState.world.centerOn(gameState.world.selectedUnit.position, true);
		} else {
			gameState.world.offsetX = cameraStart.column + cameraDelta.column * panStep / 100;
			gameState.world.offsetY = cameraStart.row + cameraDelta.row * panStep / 100;
			gameState.world.focusX = unitStart.column + unitDelta.column * panStep / 100;
			gameState.world.focusY = unitStart.row + unitDelta.row * panStep / 100;
		}
		gameState.world.needsRedraw = true;
	}
}
