import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Party extends GameMIDlet implements Screen {

	public static boolean quitRequested = false;
	public static boolean demoMode = false;

	private static int frameCounter = 0;

	private int customMode = -1;

	private boolean menuInput = false;
	private boolean helpRequested = false;

	private Command cmdStart;
	private Command backCommand;
	private Command confirmCommand2;
	private Command cmdNext;
	private Command cancelCommand2;
	private Command cmdRetry;
	private Command cmdMenu;
	private Command cmdResume;
	private Command cmdHelp;
	private Command cmdAbout;
	private Command backCommand2;
	private Command backCommand3;
	private Command buyCommand;
	private Command cmdSkip;

	// x positions where the wall segments of the scene start and end
	private static int[] wallSegmentX;

	private int viewHeight;
	private int wallBaseY;
	private int initialShakeX;
	private int shakeX;
	private int horizonY;
	private int baseY;
	private int floorY;
	private int itemCount;
	private int selectionTimer;

	private String[][] tutorialData;

	private int tutorialIndex;
	private int selectedIndex;
	private int backdropX;
	private int backdropY;
	private int actionTimer = 0;
	private int pendingAction;
	private int state;
	private int subState;
	private int dialogMode;
	private int screenTimer = 0;

	private boolean drawToBuffer;
	private boolean bufferDirty;

	private Image[] floorImages;
	private Image[] leftWallImages;
	private Image[] rightWallImages;
	private Image[] doorImages;

	private Image backBuffer;
	private Image dialogImage;
	private Image bgTileImage;

	private CheatHandler cheatHandler;

	private int tutorialTimer;
	private int previousTutorialIndex;
	private int headerHeight = 13;

	private int[][] menuEntries;

	private int resultPage;
	private int difficulty;
	private int slideDelay;
	private int resultTimer;

	private boolean inGame;
	private boolean backdropShifted;
	private boolean cheatEnabled = false;

	// key codes that have to be typed in order to enable the cheat mode
	private static final char[] CHEAT_CODE;

	private int cheatProgress;
	private int inputLock;
	private int moveX;
	private int moveY;
	private int eventCounter;

	private boolean offerNext;
	private boolean offerChoice;

	// Bonus wheel
	private int bonusPhase;
	private int wheelAngle;
	private int wheelSpeed;

	private boolean hitShown;
	private boolean hitGood;

	private int hitTimer;
	private int speedLevel;
	private int multiplierLevel;
	private int bonusScore;

	private Target[][] targets;

	private int[] targetCounts;

	private int[][] targetFlags;
	private int[][] targetDelays;
	private int[][] targetSlots;

	private int spinTimer;

	// 0: the wall segment rises to the right, 1: it falls to the right
	private static final int[] WALL_DIRECTIONS;

	private void drawBackground(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// On screens taller than 320, everything is cleared to black and the backdrop is clipped
		// to viewHeight.
		if (screenHeight > 320) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setClip(0, 0, screenWidth, viewHeight);
		}
		int x = 0;
		if (backdropShifted) {
			x = backdropX;
		}
		// Outside state 1, the prepared back buffer is just copied at the origin unless a redraw
		// is pending.
		if (state != 1 && !drawToBuffer && !bufferDirty) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backBuffer, 0, 0, 20);
			return;
		}
		if (drawToBuffer || bufferDirty) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		graphics.drawImage(backBuffer, x, backdropY - headerHeight, 20);
	}

	private void drawScene(Graphics graphics) {
		int top = headerHeight;
		int height = 320;
		if (screenHeight > 320) {
			height = screenHeight;
		}
		// The scene is drawn at no less than 240 x 320 even on smaller screens.
		int width = Math.max(screenWidth, 240);
		int clipHeight = height + headerHeight;
		graphics.setClip(0, 0, width, clipHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, clipHeight);
		int rows = 2 * (clipHeight / 11);
		wallSegmentX[0] = 0;
		this.wallBaseY = floorY - 1 + (wallSegmentX[1] - wallSegmentX[0] >> 1);

		// isometric floor, brightest around column 15, row 10
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < 30; col++) {
				// Isometric grid: each column steps 12 right and 6 down, and each row steps 12
				// left and 6 down.
				int tileX = wallSegmentX[1] - 12 + (col * 24 >> 1) - (row * 24 >> 1);
				int tileY = floorY + col * 6 + row * 6;
				if (tileX < width && tileY < clipHeight) {
					int min = Math.min(Math.abs(col - 15), Math.abs(row - 10));
					int brightness;
					// 13*min >> 5 is about 0.4 of the smaller distance. At column 15, row 10 the
					// value is 11 and is capped to 8. At column 20, row 13 it is 11 - (5 + (39 >>
					// 5)) = 5.
					if ((brightness = 11
							- (Math.max(Math.abs(col - 15), Math.abs(row - 10)) + ((min << 3) + (min << 2) + min >> 5)))
							> 8) {
						brightness = 8;
					}
					if (difficulty == 0) {
						brightness -= 2;
					}
					if (brightness < 0) {
						brightness = 0;
					}
					if (difficulty == 0) {
						// On difficulty 0 the level is at most 6, and doubling it plus a
						// checkerboard bit gives indexes up to 13. Columns 3 and 4 use the last
						// image, so floorImages needs at least 14 entries.
						brightness = (brightness << 1) + (col + row & 1);
					}
					Image image = floorImages[brightness];
					if (col == 3 || col == 4) {
						image = floorImages[floorImages.length - 1];
					}
					// Row 0 is only drawn for columns 0 to 4.
					if (col <= 4 || row != 0) {
						graphics.drawImage(image, tileX, tileY + top, 20);
					}
				}
			}
		}

		int wallY = this.wallBaseY;
		if (screenWidth > 240) {
			// extend the first wall segment to the left edge on wide screens
			int y = wallY;
			// On screens wider than 240 the first segment is repeated leftwards, each tile 6
			// pixels lower, until it passes the left edge.
			for (int x = wallSegmentX[0]; x > -leftWallImages[0].getWidth(); x -= leftWallImages[0].getWidth()) {
				for (int layer = 0; layer < 8; layer++) {
					int frame = Math.max(0, Math.min(4, layer - 3));
					Image image = leftWallImages[frame];
					if (WALL_DIRECTIONS[0] == 1) {
						image = rightWallImages[frame];
					}
					graphics.drawImage(image, x, y + top - layer * (image.getHeight() - 5) + WALL_DIRECTIONS[0] * 6, 36);
				}
				y += 6;
			}
		}
		for (int segment = 0; segment < WALL_DIRECTIONS.length; segment++) {
			if (segment > 0 && WALL_DIRECTIONS[segment] == WALL_DIRECTIONS[segment - 1]) {
				// Two neighbouring segments with the same direction restart lower, by twice the
				// width of this segment.
				wallY += wallSegmentX[segment + 1] - wallSegmentX[segment] << 1;
			}
			for (int x = wallSegmentX[segment]; x < wallSegmentX[segment + 1]; x += leftWallImages[0].getWidth()) {
				if (x < wallSegmentX[wallSegmentX.length - 1]) {
					int layers = 8;
					if (segment == 2 || segment == 3) {
						layers = 12;
					}
					for (int layer = 0; layer < layers; layer++) {
						// Only the top five layers change frame (0 to 4); the lower layers repeat
						// frame 0. With 8 layers, layers 4 to 7 use frames 1 to 4. With 12 layers,
						// layers 8 to 11 do.
						int frame = Math.max(Math.min(4, layer - (layers - 5)), 0);
						Image image = leftWallImages[frame];
						if (WALL_DIRECTIONS[segment] == 1) {
							image = rightWallImages[frame];
						}
						if (segment != 2 && segment != 3) {
							graphics.drawImage(image, x,
									wallY + top - layer * (leftWallImages[0].getHeight() - 5) + WALL_DIRECTIONS[segment] * 6,
									36);
						} else {
							int door;
							if (difficulty == 0) {
								if (layer == 0) {
									door = (WALL_DIRECTIONS[segment] << 1) + 1;
								} else {
									door = WALL_DIRECTIONS[segment] << 1;
								}
							} else {
								// Door images are indexed as direction * 2 + layer parity, so
								// doorImages needs 4 entries.
								door = (WALL_DIRECTIONS[segment] << 1) + (layer & 1);
							}
							if (difficulty == 1) {
								graphics.drawImage(image, x,
										wallY + top - layer * (leftWallImages[0].getHeight() - 5) + WALL_DIRECTIONS[segment] * 6,
										36);
							}
							int shift = 0;
							if (door == 3 && difficulty == 1) {
								shift = 1;
							}
							graphics.drawImage(doorImages[door], x + shift,
									wallY + top - layer * (leftWallImages[0].getHeight() - 5) + WALL_DIRECTIONS[segment] * 6,
									36);
						}
					}
					if (WALL_DIRECTIONS[segment] == 0) {
						wallY -= 6;
					} else {
						wallY += 6;
					}
				}
			}
		}
	}

	private void paintBackdrop() {
		Graphics graphics = backBuffer.getGraphics();
		int width = bgTileImage.getWidth();
		int height = bgTileImage.getHeight();
		for (int x = 0; x < screenWidth; x += width) {
			graphics.drawImage(bgTileImage, x, 0, 20);
		}
		if (height < screenHeight) {
			graphics.setColor(6978635);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, height, screenWidth, screenHeight - height);
			int tileWidth = dialogImage.getWidth();
			int tileHeight = dialogImage.getHeight();
			// Below the backdrop tile, the rest of the screen is filled with dialogImage tiles.
			for (; height < screenHeight; height += tileHeight) {
				for (int x = 0; x < screenWidth; x += tileWidth) {
					graphics.drawImage(dialogImage, x, height, 20);
				}
			}
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
		eventCounter = 0;
		// With a custom mode active, keys only raise menuInput.
		if (customMode == -1) {
			int action = toAction(keyCode, gameAction);
			switch (state) {
				case 1:
					if (inputLock <= 0) {
						if (inGame) {
							if (action == 2) {
								moveX = -1;
							} else if (action == 3) {
								moveX = 1;
							}
							if (action == 0) {
								moveY = -1;
							} else if (action == 1) {
								moveY = 1;
							}
							if (!cheatEnabled) {
								// The index is advanced before the comparison. A wrong key resets
								// the progress, and that key is not retried as the first code
								// character. Progress is reset on reaching the full length, so the
								// index stays in bounds.
								if (keyCode == CHEAT_CODE[cheatProgress++]) {
									if (cheatProgress == CHEAT_CODE.length) {
										cheatEnabled = true;
										cheatProgress = 0;
										drawToBuffer = true;
										showMessage(ResourceLoader.getString(125));
										state = 8;
										updateCommands();
									}
								} else {
									cheatProgress = 0;
								}
							} else {
								cheatHandler.handleKey(keyCode, difficulty);
							}
						} else if (tutorialTimer >= 400) {
							if (action == 2) {
								actionTimer = 0;
								previousTutorialIndex = tutorialIndex;
								tutorialTimer = 0;
								tutorialIndex--;
							} else if (action == 3) {
								actionTimer = 0;
								previousTutorialIndex = tutorialIndex;
								tutorialTimer = 0;
								tutorialIndex++;
							}
							if (tutorialIndex < 0) {
								tutorialIndex = tutorialData.length - 1;
							}
							if (tutorialIndex >= tutorialData.length) {
								tutorialIndex = 0;
							}
						}
						if (action == 4) {
							actionTimer = 0;
							pendingAction = 1;
							selectionTimer = 0;
							selectedIndex = 0;
							return;
						}
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Menu keys are ignored for the first 500 units of screenTimer.
					if (screenTimer >= 500) {
						if (action == 0) {
							selectionTimer = 0;
							do {
								selectedIndex--;
								if (selectedIndex < 0) {
									selectedIndex = itemCount - 1;
								}
							} while (!isEntryEnabled(menuEntries[selectedIndex][0]));
						} else if (action == 1) {
							selectionTimer = 0;
							do {
								selectedIndex++;
								if (selectedIndex >= itemCount) {
									selectedIndex = 0;
								}
							} while (!isEntryEnabled(menuEntries[selectedIndex][0]));
						}
						if (action == 4) {
							pendingAction = 1;
							return;
						}
					}
					break;
				case 6:
				case 12:
					if (dialogMode != 0 && state != 12) {
						if (dialogMode == 1) {
							if (action == 0) {
								DialogView.scroll(-1);
								return;
							}
							if (action != 1 && action != 4) {
								break;
							}
							DialogView.scroll(1);
							return;
						}
						break;
					}
					if (action == 0) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
							return;
						}
						break;
					}
					if (action == 1) {
						selectedIndex++;
						if (selectedIndex > itemCount - 1) {
							selectedIndex = 0;
							return;
						}
						break;
					}
					// In state 6, left or right on entries 2 and 3 confirms just like fire.
					if (action != 4 && (state != 6 || selectedIndex != 2 && selectedIndex != 3 || action != 2 && action != 3)) {
						break;
					}
					pendingAction = 1;
					return;
				case 7:
					if (resultPage == 0 && resultTimer > 500) {
						if (action == 0) {
							DialogView.scroll(-1);
							return;
						}
						if (action == 1) {
							DialogView.scroll(1);
							return;
						}
						if (action == 4) {
							// Fire scrolls the text until its end is shown and only then confirms.
							if (DialogView.isAtEnd()) {
								pendingAction = 1;
								return;
							}
							DialogView.scroll(1);
							return;
						}
						break;
					}
					// Difficulty stays within 0 to 2, and each change blocks further changes for
					// 800 units.
					if (slideDelay <= 0) {
						if (action == 2) {
							if (difficulty > 0) {
								slideDelay = 800;
								difficulty--;
								return;
							}
							break;
						}
						if (action == 3) {
							if (difficulty < 2) {
								slideDelay = 800;
								difficulty++;
								return;
							}
							break;
						}
						if (action == 4) {
							pendingAction = 1;
							return;
						}
					}
					break;
				case 8:
					if (action == 0) {
						DialogView.scroll(-1);
						return;
					}
					if (action == 1) {
						DialogView.scroll(1);
						return;
					}
					if (action == 4) {
						pendingAction = 1;
						return;
					}
					break;
				case 10:
					switch (subState) {
						case 0:
						case 2:
							if (action == 0) {
								DialogView.scroll(-1);
							} else if (action == 1) {
								DialogView.scroll(1);
							}
							if (action == 4) {
								pendingAction = 1;
								return;
							}
							return;
						case 1: {
							// stopping the bonus wheel: reverse it and look for a target under the pointer
							if (bonusPhase != 2 || action != 4) {
								return;
							}
							wheelSpeed = -wheelSpeed;
							spinTimer = 0;
							int found = -1;
							int angle = wheelAngle;
							// Two tries. If the pointer hits nothing at first, the look-up repeats
							// 8 sectors further in the direction the wheel now turns. Because
							// wheelSpeed was negated just above, that is the reversed direction.
							for (int attempt = 0; attempt < 2; attempt++) {
								int slot;
								int sector;
								// wheelAngle keeps 16 fraction bits, so this takes the integer
								// part modulo 256 as a sector of a full turn. Sectors above 246 or
								// up to 10 wrap around zero and count as slot 0. Otherwise, slots
								// 1 to 11 each cover a window of 20 sectors around (slot*256)/12.
								// For slot 1 the center is 21 and the window is 12 to 31. Sector
								// 32 falls between the windows of slots 1 and 2, so it yields no
								// slot.
								if ((sector = angle >> 16 & 0xff) <= 246 && sector > 10) {
									slot = -1;
									for (int candidate = 1; candidate < 12; candidate++) {
										int center = (candidate << 8) / 12;
										if (sector > center - 10 && sector <= center + 10) {
											slot = candidate;
											break;
										}
									}
								} else {
									slot = 0;
								}
								if (slot >= 0) {
									found = -1;
									search:
									for (int group = 0; group < 3; group++) {
										for (int index = 0; index < targetCounts[group]; index++) {
											if (targetSlots[group][index] == slot
													&& targetFlags[group][index] == 0
													&& targetDelays[group][index] == 0) {
												// Group goes in the high 16 bits and index in the
												// low 16 bits, so a group may hold at most 65536
												// targets.
												found = group << 16 | index & 0xffff;
												break search;
											}
										}
									}
									if (found != -1) {
										break;
									}
								}
								angle += (wheelSpeed > 0 ? 8 : -8) << 16;
							}
							if (found != -1) {
								int group = found >> 16;
								int index = found & 0xffff;
								switch (group) {
									case 0:
										// A group-0 hit costs 500 points (never below zero),
										// resets both levels and ends the round.
										bonusScore -= 500;
										if (bonusScore < 0) {
											bonusScore = 0;
										}
										multiplierLevel = 0;
										speedLevel = 0;
										if (wheelSpeed > 0) {
											// Fixed-point speed: 4194304 is 64 << 16, i.e. 64
											// sectors in the integer part, keeping the current
											// sign.
											wheelSpeed = 4194304;
										} else {
											wheelSpeed = -4194304;
										}
										hitShown = true;
										hitGood = false;
										hitTimer = 0;
										targets[0][index].trigger(1);
										endBonusRound(0);
										return;
									case 1: {
										hitShown = true;
										hitGood = true;
										hitTimer = 0;
										if (speedLevel < 3) {
											speedLevel++;
											if (wheelSpeed > 0) {
												// 1966080 is 30 << 16. Three steps at most
												// (speedLevel stops at 3) add up to 90 sectors.
												wheelSpeed += 1966080;
											} else {
												wheelSpeed -= 1966080;
											}
										}
										if (multiplierLevel < 3) {
											multiplierLevel++;
										}
										// The hit target is moved 24 sectors behind the pointer,
										// against the direction of travel.
										int targetAngle = wheelAngle >> 16;
										if (wheelSpeed > 0) {
											targetAngle -= 24;
										} else if (wheelSpeed < 0) {
											targetAngle += 24;
										}
										moveTarget(1, index, targetAngle);
										targets[1][index].trigger(1);
										refreshTargets();
										// At higher speed levels the round ends early when too few
										// group-0 targets remain: fewer than 4 above level 1, or
										// fewer than 5 at level 3.
										if (speedLevel > 1 && targetCounts[0] < 4
												|| speedLevel > 2 && targetCounts[0] < 5) {
											endBonusRound(0);
											return;
										}
										break;
									}
									case 2: {
										hitShown = true;
										hitGood = true;
										hitTimer = 0;
										// The reward doubles per multiplier level: 50, 100, 200
										// and 400 for levels 0 to 3.
										bonusScore += 50 << multiplierLevel;
										int targetAngle = wheelAngle >> 16;
										if (wheelSpeed > 0) {
											targetAngle -= 24;
										} else if (wheelSpeed < 0) {
											targetAngle += 24;
										}
										moveTarget(2, index, targetAngle);
										targets[2][index].trigger(1);
										refreshTargets();
										break;
									}
									default:
										break;
								}
							}
							return;
						}
						default:
							return;
					}
				case 13:
					if (action == 4) {
						pendingAction = 1;
						return;
					}
					if (action == 0) {
						DialogView.scroll(-1);
						return;
					}
					// Fire was already handled above, so only down scrolls here.
					if (action != 1 && action != 4) {
						break;
					}
					DialogView.scroll(1);
					return;
				case 14:
					if (action == 0) {
						DialogView.scroll(-1);
					} else if (action == 1) {
						DialogView.scroll(1);
					}
					if (action == 4) {
						// Fire on this screen acts as the buy command.
						commandAction(buyCommand);
					}
					break;
				default:
					break;
			}
			return;
		}
		menuInput = true;
	}

	public final void keyReleased(int keyCode, int gameAction) {
		int action = toAction(keyCode, gameAction);
		// Releasing a key stops movement only on its own axis.
		if (state == 1 && inGame) {
			if (action == 2 || action == 3) {
				moveX = 0;
			}
			if (action == 0 || action == 1) {
				moveY = 0;
			}
		}
	}

	public final void commandAction(Command command) {

		eventCounter = 0;
		// Back-type commands set pendingAction 2, and forward-type commands set 1.
		if (command == backCommand || command == cancelCommand2 || command == cmdRetry) {
			actionTimer = 0;
			pendingAction = 2;
		} else if (command == cmdMenu) {
			quitRequested = true;
		} else if (command == confirmCommand2 || command == cmdNext || command == cmdStart || command == cmdResume || command == cmdHelp || command == cmdAbout || command == backCommand2) {
			actionTimer = 0;
			pendingAction = 1;
		} else if (command == backCommand3) {
			helpRequested = true;
		}

		if (demoMode) {

			if (command == buyCommand) {

				final GameMIDlet midlet = GameMIDlet.getInstance();
				final String url = midlet.getAppProperty("DChoc-Buy-URL");
				try {
					// The application closes only if the platform request does not throw. On
					// failure it keeps running.
					midlet.platformRequest(url);
					notifyDestroyed();
				} catch (Exception ce) {
				}
			}
			if (command == cmdSkip) {
				notifyDestroyed();
			}
		}
	}

	private void removeCommands() {
		// Only confirmCommand2 is checked, as a sign that the command set has been created.
		if (confirmCommand2 != null) {
			canvas.unregisterCommand(backCommand2);
			canvas.unregisterCommand(confirmCommand2);
			canvas.unregisterCommand(cmdStart);
			canvas.unregisterCommand(cmdResume);
			canvas.unregisterCommand(backCommand);
			canvas.unregisterCommand(cmdNext);
			canvas.unregisterCommand(cancelCommand2);
			canvas.unregisterCommand(cmdRetry);
			canvas.unregisterCommand(cmdMenu);
			canvas.unregisterCommand(cmdAbout);
			canvas.unregisterCommand(cmdHelp);
			canvas.unregisterCommand(cmdSkip);
			canvas.unregisterCommand(buyCommand);
		}
	}

	private void updateCommands() {
		// Clearing first leaves exactly the commands of the current state.
		removeCommands();
		switch (state) {

			case 1:
				if (inGame) {
					// While inputLock is positive, the confirming command is withheld.
					if (inputLock <= 0) {
						canvas.registerCommand(backCommand2);
					}
					canvas.registerCommand(cmdRetry);
					return;
				}
				if (inputLock <= 0) {
					canvas.registerCommand(confirmCommand2);
				}
				canvas.registerCommand(backCommand);
				return;

			case 2:
			case 3:
			case 4:
			case 5:
				if (state != 3 && state != 4) {
					if (state == 5) {
						canvas.registerCommand(cmdAbout);
					} else {
						canvas.registerCommand(cmdResume);
					}
				} else {
					canvas.registerCommand(cmdHelp);
				}
				canvas.registerCommand(backCommand);
				return;

			case 6:
				switch (dialogMode) {
					case 0:
						canvas.registerCommand(confirmCommand2);
						canvas.registerCommand(cmdMenu);
						return;
					case 1:
						canvas.registerCommand(cmdNext);
						canvas.registerCommand(cancelCommand2);
						return;
					default:
						return;
				}

			case 7:
				if (resultPage == 0) {
					canvas.registerCommand(cmdStart);
					return;
				}
				canvas.registerCommand(confirmCommand2);
				canvas.registerCommand(backCommand);
				return;

			case 8:
				if (Progress.unlocked && offerNext) {
					canvas.registerCommand(cmdNext);
					canvas.registerCommand(cancelCommand2);
					return;
				}
				if (offerChoice) {
					canvas.registerCommand(cmdNext);
					canvas.registerCommand(cancelCommand2);
					return;
				}
				canvas.registerCommand(cmdStart);
				return;

			case 10:
				switch (subState) {
					case 0:
						canvas.registerCommand(cmdStart);
						canvas.registerCommand(backCommand);
						return;
					case 1:
						canvas.registerCommand(backCommand);
						return;
					case 2:
						canvas.registerCommand(cmdStart);
						return;
					default:
						return;
				}

			case 12:
				canvas.registerCommand(confirmCommand2);
				canvas.registerCommand(backCommand);
				return;

			case 13:
				canvas.registerCommand(cmdStart);
				return;

			case 14:
				canvas.registerCommand(buyCommand);
				canvas.registerCommand(cmdSkip);
				break;

			default:
				break;
		}
	}

}
