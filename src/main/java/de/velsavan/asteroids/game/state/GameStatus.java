package de.velsavan.asteroids.game.state;

import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.AngleByteRange;
import de.velsavan.asteroids.game.objects.Asteroid;
import de.velsavan.asteroids.game.objects.Bullet;
import de.velsavan.asteroids.game.objects.Explosion;
import de.velsavan.asteroids.game.objects.GameObject;
import de.velsavan.asteroids.game.objects.IScaleableGameObject;
import de.velsavan.asteroids.game.objects.ITypeableGameObject;
import de.velsavan.asteroids.game.objects.Saucer;
import de.velsavan.asteroids.game.objects.ScaleableGameObject;
import de.velsavan.asteroids.game.objects.Ship;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameStatus {

	private static final int FRAME_COUNT_POSITION = 0x400;

	private static final int PING_POSITION = FRAME_COUNT_POSITION + 1;

	private static final int OP_LABS = 0xA;
	private static final int OP_HALT = 0xB;
	private static final int OP_JSRL = 0xC;
	private static final int OP_RTSL = 0xD;
	private static final int OP_JMPL = 0xE;
	private static final int OP_SVEC = 0xF;

	private static final int SUB_ASTEROID_TYPE1 = 0x8F3;
	private static final int SUB_ASTEROID_TYPE2 = 0x8FF;
	private static final int SUB_ASTEROID_TYPE3 = 0x90D;
	private static final int SUB_ASTEROID_TYPE4 = 0x91A;
	private static final int SUB_SAUCER = 0x929;
	private static final int SUB_SHIP = 0xA6D;

	private static final int SUB_EXPLOSION_XXL = 0x880;
	private static final int SUB_EXPLOSION_XL = 0x896;
	private static final int SUB_EXPLOSION_L = 0x8B5;
	private static final int SUB_EXPLOSION_S = 0x8D0;

	private static final Map<Integer, Character> CHAR_MAP = new HashMap<Integer, Character>();

	/**
	 * Die maximale Anzahl von Asteroiden.
	 */
	public static final int MAX_ASTEROIDS = 26;

	/**
	 * Score Overflow tritt nach 100.000 Punkten ein.
	 */
	private static final int SCORE_OVERFLOW = 100000;

	/**
	 * Konstante für "Keine Zahl".
	 */
	private static final int NO_NUMBER = -1;

	/**
	 * Diese Konstanten sind notwendig, da anhand der angezeigten Texte
	 * erkannt werden muß, in welchem Zustand sich das Spiel befindet.
	 */
	private static final String GAME_START_STRING = "STARTKN0EPFE DRUECKEN";
	private static final String PLAYER1_STRING = "SPIELER 1";
	private static final String GAME_END_STRING = "SPIELENDE";

	private static final Point PLAYER_ONE_SCORE_LOCATION_GAME = new Point(160, 852);

	private static final Point PLAYER_ONE_SCORE_LOCATION_OTHER = new Point(100, 876);

	private static final Point PLAYER_TWO_SCORE_LOCATION_OTHER = new Point(768, 876);

	private static final Point HIGHSCORE_LOCATION = new Point(480, 876);

	private static class TextDetectionParameters {

		private final StringBuilder m_text = new StringBuilder();

		private boolean m_addedLetter = false;

		private int m_tx = 0;

		private int m_ty = 0;

		public TextDetectionParameters() {
		}

		public void resetAddFlag() {
			m_addedLetter = false;
		}

		public final void addLetter(Character letter, int tx, int ty) {
			m_text.append(letter);

			// Position des ersten Buchstabens merken.
			if (!m_addedLetter) {
				m_addedLetter = true;
				m_tx = tx;
				m_ty = ty;
			}
		}

		public final StringBuilder getText() {
			return m_text;
		}

		public final boolean isAddedLetter() {
			return m_addedLetter;
		}

		public final int getTx() {
			return m_tx;
		}

		public final int getTy() {
			return m_ty;
		}
	}

	private static class ShipDetectionParameters {

		private final static int PHASE_NO_DATA_YET = 0;
		private final static int PHASE_POSSIBLE_SHIP = 1;
		private final static int PHASE_DETECTION_COMPLETE = 2;

		/**
		 * Die Komponenten des zuletzt gelesenen Vektors.
		 */
		private int m_vz, m_dx, m_dy;

		// Folgende Variablen werden bei der Schiffsdetektion benötigt.
		private int m_v1x;

		private int m_v1y;

		private int m_detectionPhase;

		/**
		 * Detects the ship as two consecutive op 6 vectors, both with scale 12 and both components
		 * non-zero. The orientation is first minus second: (5,-3) then (2,4) gives (3,-7). Any
		 * other vector after the first one resets the search. After a ship is found, the phase
		 * stays complete, so only the first ship in a frame is returned.
		 */
		public Ship detectShip(int op, int zp, int xp) {

			Ship result = null;

			if (op == 6 && m_vz == 12 && m_dx != 0 && m_dy != 0) {
				if (m_detectionPhase == PHASE_NO_DATA_YET) {
					m_v1x = m_dx;
					m_v1y = m_dy;
					m_detectionPhase = PHASE_POSSIBLE_SHIP;
				} else if (m_detectionPhase == PHASE_POSSIBLE_SHIP) {
					/*
					 * Die Ausrichtung ergibt sich aus der Differenz der
					 * beiden Vektoren.
					 */
					Point orientation = new Point(m_v1x - m_dx, m_v1y - m_dy);
					result = new Ship(zp, xp, orientation);
					m_detectionPhase = PHASE_DETECTION_COMPLETE;
				}
			} else if (m_detectionPhase == PHASE_POSSIBLE_SHIP) {
				m_detectionPhase = PHASE_NO_DATA_YET;
			}

			return result;
		}

		public final int getDx() {
			return m_dx;
		}

		public final int getDy() {
			return m_dy;
		}

		public final int getVz() {
			return m_vz;
		}
	}

	// Zuordnung der Unterprogrammadressen zu Zeichen.
	static {
		CHAR_MAP.put(0xA78, 'A');
		CHAR_MAP.put(0xA80, 'B');
		CHAR_MAP.put(0xA8D, 'C');
		CHAR_MAP.put(0xA93, 'D');
		CHAR_MAP.put(0xA9B, 'E');
		CHAR_MAP.put(0xAA3, 'F');
		CHAR_MAP.put(0xAAA, 'G');
		CHAR_MAP.put(0xAB3, 'H');
		CHAR_MAP.put(0xABA, 'I');
		CHAR_MAP.put(0xAC1, 'J');
		CHAR_MAP.put(0xAC7, 'K');
		CHAR_MAP.put(0xACD, 'L');
		CHAR_MAP.put(0xAD2, 'M');
		CHAR_MAP.put(0xAD8, 'N');
		CHAR_MAP.put(0xADD, '0');
		CHAR_MAP.put(0xAE3, 'P');
		CHAR_MAP.put(0xAEA, 'Q');
		CHAR_MAP.put(0xAF3, 'R');
		CHAR_MAP.put(0xAFB, 'S');
		CHAR_MAP.put(0xB02, 'T');
		CHAR_MAP.put(0xB08, 'U');
		CHAR_MAP.put(0xB0E, 'V');
		CHAR_MAP.put(0xB13, 'W');
		CHAR_MAP.put(0xB1A, 'X');
		CHAR_MAP.put(0xB1F, 'Y');
		CHAR_MAP.put(0xB26, 'Z');
		CHAR_MAP.put(0xB2C, ' ');
		CHAR_MAP.put(0xB2E, '1');
		CHAR_MAP.put(0xB32, '2');
		CHAR_MAP.put(0xB3A, '3');
		CHAR_MAP.put(0xB41, '4');
		CHAR_MAP.put(0xB48, '5');
		CHAR_MAP.put(0xB4F, '6');
		CHAR_MAP.put(0xB56, '7');
		CHAR_MAP.put(0xB5B, '8');
		CHAR_MAP.put(0xB63, '9');

	}
	private static final IMatchStrategy EXACT_MATCH_STRATEGY = new ExactMatchStrategy();

	private static final IMatchStrategy APPROXIMATE_BULLET_MATCH_STRATEGY = new ApproximateMatchStrategy(false);

	private static final IMatchStrategy APPROXIMATE_ASTEROID_MATCH_STRATEGY = new ApproximateMatchStrategy(true);

	/**
	 * Das Spielerschiff.
	 */
	private Ship m_ship;

	private AngleByteRange m_lastShotAngle;

	private final List<Asteroid> m_asteroids;

	private final List<Bullet> m_bullets;

	private final List<Explosion> m_explosions;

	/**
	 * Das UFO.
	 */
	private Saucer m_saucer;

	/**
	 * Die aktuelle Anzahl von Schiffen.
	 */
	private int m_lifeCount;

	/**
	 * Flag für geraden/ungeraden Frame.
	 */
	private boolean m_evenFrame;

	/**
	 * Im Spiel verwendeter Frame.
	 * 
	 */
	private final byte m_serverFrame;

	/**
	 * Ping-Byte aus der Vektorram.
	 */
	private final byte m_ping;

	private final int m_latencyCorrection;

	private int m_playerOneScore;

	private int m_playerTwoScore;

	private int m_highscore;

	/**
	 * Nummer des Levels (wird erhöht, sobald nach einem leeren Feld wieder
	 * Asteroiden erscheinen).
	 */
	private int m_round;

	private int m_roundDuration;

	/**
	 * Frame-Counter für das Spiel.
	 */
	private int m_frameNo;

	private boolean m_waitingForStart;

	private boolean m_gameStarting;

	private boolean m_gameEnding;

	/**
	 * Alle relevanten Eigenschaften des ASTEROIDS-Spielstatus zum Zeiptunkt der
	 * Abbildung der Vektorram.
	 * 
	 * @param vectorRam
	 *            Vektorram
	 * @param lastFrame
	 *            Spielstatus des vorhergehenden Frames
	 * @param commandMap
	 *            gesendete Kommandos je Ping
	 * @throws InvalidVectorRamException
	 */
	public GameStatus(ByteBuffer vectorRam, GameStatus lastFrame, 
			Map<Byte, Commands> commandMap) throws InvalidVectorRamException {

		// Signatur der Vektorram prüfen.
		final int signature = vectorRam.getShort() & 0xFFFF;
		if (signature != 0xE001 && signature != 0xE201) {
			throw new InvalidVectorRamException("Vector ram signature not found.");
		}

		// Frame counter and ping are single bytes at fixed offsets 0x400 and 0x401, and both wrap
		// at 256.
		m_serverFrame = vectorRam.get(FRAME_COUNT_POSITION);
		m_ping = vectorRam.get(PING_POSITION);

		if (lastFrame != null) {

			// The byte subtraction keeps the delta right across counter wrap: last frame 127 and
			// this frame -128 give 1. A result of 0 or less means the same or an older frame. A
			// jump of more than 127 frames also reads as negative and is rejected.
			byte delta = (byte) (m_serverFrame - lastFrame.getServerFrame());
			if (delta < 1) {
				throw new InvalidVectorRamException("Vector ram data belongs to an old frame.");
			}
		}

		m_asteroids = new ArrayList<Asteroid>();
		m_bullets = new ArrayList<Bullet>();
		m_explosions = new ArrayList<Explosion>();
		// Statuses read from the vector RAM are not predicted, so their latency correction is 0.
		m_latencyCorrection = 0;
		m_playerOneScore = NO_NUMBER;
		m_playerTwoScore = NO_NUMBER;
		m_highscore = NO_NUMBER;

		// Objektdetektion auf Basis des Inhalts der Vektorram.
		detectObjects(vectorRam);

		// Tracking, frame counting and score correction need lastFrame and the objects detected
		// above. updateFrameCounter must run before updateRoundNumber, which reads m_frameNo.
		if (lastFrame != null) {

			trackObjects(lastFrame, commandMap);
			updateFrameCounter(lastFrame);
			correctScoreOverflow(lastFrame);

		}

		// Runs after tracking, so matching compares positions before they are made relative to the
		// ship.
		setShipCoordinateSystem();
		updateRoundNumber(lastFrame);
	}

	/**
	 * Kopiert die Statusdaten des übergebenen Objekts und schiebt sie um die
	 * übergebene {@code latencyCorrection} in Frames weiter.
	 * 
	 * @param latencyCorrection
	 *            Anzahl Frames, um die der Status vorausberechnet wird
	 */
	public GameStatus(GameStatus gameStatus, int shipRotationSteps, int latencyCorrection) {

		m_latencyCorrection = latencyCorrection;

		m_asteroids = new ArrayList<Asteroid>();
		for (Asteroid asteroid : gameStatus.m_asteroids) {
			Asteroid newAsteroid = new Asteroid(asteroid, latencyCorrection);
			m_asteroids.add(newAsteroid);
		}

		m_bullets = new ArrayList<Bullet>();
		for (Bullet bullet : gameStatus.m_bullets) {
			Bullet newBullet = new Bullet(bullet, latencyCorrection);
			m_bullets.add(newBullet);
		}

		m_explosions = new ArrayList<Explosion>();
		for (Explosion explosion : gameStatus.m_explosions) {
			Explosion newExplosion = new Explosion(explosion, latencyCorrection);
			m_explosions.add(newExplosion);
		}

		if (gameStatus.m_ship != null) {
			m_ship = new Ship(gameStatus.m_ship, latencyCorrection, shipRotationSteps);
		}

		if (gameStatus.m_saucer != null) {
			m_saucer = new Saucer(gameStatus.m_saucer, latencyCorrection);
		}

		// Ping and server frame wrap as bytes like the received counters. m_frameNo is an int and
		// does not wrap.
		m_ping = (byte) (gameStatus.m_ping + latencyCorrection);
		m_serverFrame = (byte) (gameStatus.m_serverFrame + latencyCorrection);
		m_frameNo = gameStatus.m_frameNo + latencyCorrection;

		m_evenFrame = gameStatus.m_evenFrame;

		// An odd number of predicted frames flips the even/odd flag. For example, 3 flips it and 2
		// does not.
		if (latencyCorrection % 2 != 0) {

			m_evenFrame = !m_evenFrame;
		}

		m_lastShotAngle = gameStatus.m_lastShotAngle;

		m_lifeCount = gameStatus.m_lifeCount;

		m_playerOneScore = gameStatus.m_playerOneScore;
		m_playerTwoScore = gameStatus.m_playerTwoScore;
		m_highscore = gameStatus.m_highscore;

		m_round = gameStatus.m_round;
		m_roundDuration = gameStatus.m_roundDuration + latencyCorrection;

		m_waitingForStart = gameStatus.m_waitingForStart;
		m_gameStarting = gameStatus.m_gameStarting;
		m_gameEnding = gameStatus.m_gameEnding;
	}

	public GameStatus(GameStatus gameStatus, Map<Byte, Commands> commandMap, byte pingFrame, int latencyCorrection) {

		this(gameStatus, getShipRotationSteps(gameStatus, commandMap, pingFrame, latencyCorrection), latencyCorrection);

	}

	@SuppressWarnings("boxing")
	private static int getShipRotationSteps(GameStatus gameStatus, Map<Byte, Commands> commandMap, byte pingFrame,
			int latencyCorrection) {

		int steps = 0;

		// Counts rotation over the predicted frames. Each left press adds one step, each right
		// press subtracts one, and both together cancel. The target ping is clamped to pingFrame,
		// using wrap-aware byte comparison. Example: m_ping 10, pingFrame 12 and latency 4 look up
		// 11, 12, 12, 12.
		for (int i = 0; i < latencyCorrection; i++) {

			// Frame der Korrekturdaten
			byte targetFrame = (byte) (gameStatus.m_ping + i + 1);

			if ((byte) (pingFrame - targetFrame) < 0) {
				targetFrame = pingFrame;
			}

			// Tastendrucke zum Zeitpunkt des Frames
			Commands commands = commandMap.get(targetFrame);

			if (commands != null) {
				if (commands.isLeftPressed()) {
					steps++;
				}
				if (commands.isRightPressed()) {
					steps--;
				}
			}
		}

		return steps;

	}

	/**
	 * Interpretiert die Befehle der Vektorram und erfasst die gezeichneten
	 * Objekte und Texte.
	 */
	private void detectObjects(ByteBuffer vectorRam) {

		int zp = 0;
		int xp = 0;
		int vz = 0;

		int op = 0;

		/**
		 * Beinhaltet die Parameter für die Schiffsdetektion.
		 */
		ShipDetectionParameters shipParameters = new ShipDetectionParameters();

		/**
		 * Beinhaltet die Parameter für die Buchstabendetektion.
		 */
		TextDetectionParameters textParameters = new TextDetectionParameters();

		for (int isa = 0; isa < vectorRam.limit() - 2; /* see below */) {

			// The flag is cleared before every instruction, so each addLetter overwrites the
			// stored position. Letters of one run are consecutive JSRLs with no LABS between them,
			// so they share zp/xp. The stored position is therefore the one set by the LABS before
			// the run. Any instruction that adds no letter, including a LABS, ends the run.
			textParameters.resetAddFlag();

			final int instruction0 = vectorRam.getShort(isa) & 0xFFFF;
			final int instruction1 = vectorRam.getShort(isa + 2) & 0xFFFF;

			op = instruction0 >> 12;

			switch (op) {
			case OP_LABS: { // absolute Positionierung
				xp = instruction0 & 0x3FF;
				zp = instruction1 & 0x3FF;
				vz = instruction1 >> 12; // Skalierungsfaktor
				break;
			}
			case OP_JSRL: {
				detectStaticallyDrawnObjects(textParameters, instruction0, zp, xp, vz);
				break;
			}
			case OP_SVEC: {
				break;
			}
			case OP_JMPL: {
				// The target is a word address, so it is doubled into a byte offset: 0x001 becomes
				// byte 2. The even-frame flag is true only when the low 10 bits are exactly 1.
				int vectorRamAddress = instruction0 & 0x1FF;
				m_evenFrame = (instruction0 & 0x3FF) == 1;
				isa = vectorRamAddress * 2;
				break;
			}
			case OP_HALT:
			case OP_RTSL: {
				return;
			}
			default:
				detectDynamicallyDrawnObjects(shipParameters, instruction0, instruction1, op, zp, xp);
				break;
			}

			// A run is evaluated only after an instruction that added no letter. Text still
			// pending when HALT or RTSL returns is never passed to getDataFromText.
			if (!textParameters.isAddedLetter()) {
				StringBuilder text = textParameters.getText();
				if (text.length() > 0) {
					int tx = textParameters.getTx();
					int ty = textParameters.getTy();

					getDataFromText(text.toString(), tx, ty);
					text.setLength(0);
				}
			}

			// Vektoren und OP_LABS verwenden 4 Byte
			if (op <= OP_LABS) {
				isa += 2;
			}

			// OP_JMPL bildet davon eine Ausnahme
			if (op != OP_JMPL) {
				isa += 2;
			}
		}
	}

	private void detectStaticallyDrawnObjects(TextDetectionParameters textParameters, int instruction0, int zp, int xp,
			int vz) {

		final int spriteID = instruction0 & 0xFFF;

		switch (spriteID) {
		case SUB_ASTEROID_TYPE1: {
			final Asteroid asteroid = new Asteroid(zp, xp, vz, 1);
			m_asteroids.add(asteroid);
			break;
		}
		case SUB_ASTEROID_TYPE2: {
			final Asteroid asteroid = new Asteroid(zp, xp, vz, 2);
			m_asteroids.add(asteroid);
			break;
		}
		case SUB_ASTEROID_TYPE3: {
			final Asteroid asteroid = new Asteroid(zp, xp, vz, 3);
			m_asteroids.add(asteroid);
			break;
		}
		case SUB_ASTEROID_TYPE4: {
			final Asteroid asteroid = new Asteroid(zp, xp, vz, 4);
			m_asteroids.add(asteroid);
			break;
		}
		case SUB_SAUCER: {
			// If several saucers are drawn, the last one drawn is kept.
			m_saucer = new Saucer(zp, xp, vz);
			break;
		}
		case SUB_SHIP: {
			// Each drawn ship symbol counts as one life. The count starts at 0 for every status
			// read from the vector RAM.
			m_lifeCount++;
			break;
		}
		case SUB_EXPLOSION_XXL:
		case SUB_EXPLOSION_XL:
		case SUB_EXPLOSION_L:
		case SUB_EXPLOSION_S: {
			final Explosion explosion = new Explosion(zp, xp);
			m_explosions.add(explosion);
			break;
		}
		default:

			// Evtl. ein Buchstabensymbol?
			Character letter = CHAR_MAP.get(spriteID);
			if (letter != null) {
				// Dem Text (Spiel-String, Punktzahl, etc.) die
				// aktuelle Position und den aktuellen Buchstaben
				// hinzufügen.
				textParameters.addLetter(letter, zp, xp);
			}
		}
	}

	private void detectDynamicallyDrawnObjects(ShipDetectionParameters shipParameters, int instruction0,
			int instruction1, int op, int zp, int xp) {

		// Magnitude is in the low 10 bits and the sign in bit 10: 0x405 gives -5.
		shipParameters.m_dy = instruction0 & 0x3FF;
		// Bit 10 enthält das Vorzeichen.
		if ((instruction0 & 0x400) != 0) {
			shipParameters.m_dy = -shipParameters.m_dy;
		}

		shipParameters.m_dx = instruction1 & 0x3FF;
		// Bit 10 enthält das Vorzeichen.
		if ((instruction1 & 0x400) != 0) {
			shipParameters.m_dx = -shipParameters.m_dx;
		}

		shipParameters.m_vz = instruction1 >> 12;

		// A zero-length vector drawn at scale 15 is taken as a bullet at the current beam
		// position.
		if (shipParameters.m_dx == 0 && shipParameters.m_dy == 0 && shipParameters.m_vz == 15) {
			final Bullet bullet = new Bullet(zp, xp);
			m_bullets.add(bullet);
		}

		// detectShip reads m_dx, m_dy and m_vz, so they must be set from this instruction before
		// the call.
		final Ship ship = shipParameters.detectShip(op, zp, xp);
		if (ship != null) {
			m_ship = ship;
		}
	}

	private void getDataFromText(String text, int tx, int ty) {

		// Scores are recognised by the position of the text run, and this is checked before the
		// text itself is compared. Text that does not parse as a number gives NO_NUMBER.
		if (tx == PLAYER_ONE_SCORE_LOCATION_GAME.getX() && ty == PLAYER_ONE_SCORE_LOCATION_GAME.getY()
				|| tx == PLAYER_ONE_SCORE_LOCATION_OTHER.getX() && ty == PLAYER_ONE_SCORE_LOCATION_OTHER.getY()) {
			m_playerOneScore = extractNumber(text);
		} else if (tx == PLAYER_TWO_SCORE_LOCATION_OTHER.getX() && ty == PLAYER_TWO_SCORE_LOCATION_OTHER.getY()) {
			m_playerTwoScore = extractNumber(text);
		} else if (tx == HIGHSCORE_LOCATION.getX() && ty == HIGHSCORE_LOCATION.getY()) {
			m_highscore = extractNumber(text);
		} else if (GAME_START_STRING.equals(text)) {
			m_waitingForStart = true;
		} else if (PLAYER1_STRING.equals(text)) {
			m_gameStarting = true;
		} else if (GAME_END_STRING.equals(text)) {
			m_gameEnding = true;
		}
	}

	private int extractNumber(String string) {

		int result = NO_NUMBER;

		try {
			// Surrounding spaces are trimmed first, so only a text made entirely of digits yields
			// a number.
			result = Integer.parseInt(string.trim());
		} catch (NumberFormatException e) {
			// Ignorieren, dann wird NO_NUMBER zurückgegeben.
		}

		return result;
	}

	private void setShipCoordinateSystem() {

		if (m_ship != null) {
			m_ship.setLocationRelativeTo(m_ship.getLocation());
			// Die Positionsvektoren der Asteroiden auf das Koordinatensystem
			// des Shiffs umrechnen.
			for (Asteroid a : m_asteroids) {
				a.setLocationRelativeTo(m_ship.getLocation());
			}

			for (Bullet b : m_bullets) {
				b.setLocationRelativeTo(m_ship.getLocation());
			}

			// Dasselbe gilt für die Position des UFOs.
			if (m_saucer != null) {
				m_saucer.setLocationRelativeTo(m_ship.getLocation());
			}
		}
	}

	/**
	 * Trackt die im aktuellen Frame detektierten Objekte im Bezug zu denen aus
	 * dem vorigen Frame.
	 * 
	 * @param lastFrame
	 *            Alter Frame
	 */
	private void trackObjects(GameStatus lastFrame, Map<Byte, Commands> commandMap) {

		byte delta = (byte) (m_serverFrame - lastFrame.getServerFrame());

		// Asteroiden verfolgen: zuerst exakt, dann näherungsweise.
		final List<Asteroid> lastAsteroids = lastFrame.getAsteroids();

		// Both passes share lastAsteroids, and findMatches removes each old object it pairs. The
		// approximate pass therefore only sees old asteroids the exact pass left unpaired.
		// getAsteroids returns a copy, so lastFrame keeps its own list.
		findMatches(m_asteroids, lastAsteroids, delta, EXACT_MATCH_STRATEGY);
		findMatches(m_asteroids, lastAsteroids, delta, APPROXIMATE_ASTEROID_MATCH_STRATEGY);

		final List<Bullet> oldBullets = lastFrame.getBullets();

		findMatches(m_bullets, oldBullets, delta, EXACT_MATCH_STRATEGY);
		findMatches(m_bullets, oldBullets, delta, APPROXIMATE_BULLET_MATCH_STRATEGY);

		// Sources are assigned only here, after tracking, so a status built without lastFrame
		// keeps whatever source its bullets were created with.
		for (Bullet bullet : m_bullets) {
			bullet.setSource(m_ship, m_saucer);
		}

		final List<Explosion> oldExplosions = lastFrame.getExplosions();

		findMatches(m_explosions, oldExplosions, delta, EXACT_MATCH_STRATEGY);

		// Dasselbe gilt für das UFO wie für die anderen Asteroiden.
		final Saucer oldSaucer = lastFrame.getSaucer();
		if (m_saucer != null && oldSaucer != null) {
			m_saucer.track(oldSaucer, delta);
		}

		// Das Schiff verfolgen und seine Drehung anhand der gesendeten
		// Kommandos korrigieren.
		if (m_ship != null) {
			if (lastFrame.m_ship != null) {
				m_ship.track(lastFrame.m_ship, delta);

				if (commandMap != null) {

					// The command sent with the previous ping is applied over the whole delta, and
					// then the command for the current ping is used for correction. If both
					// directions are pressed, right wins.
					Commands pressedCommands = commandMap.get(lastFrame.getPing());

					if (pressedCommands != null) {

						if (pressedCommands.isRightPressed()) {
							m_ship.rotateRight(delta);
						} else if (pressedCommands.isLeftPressed()) {
							m_ship.rotateLeft(delta);
						}
					}

					pressedCommands = commandMap.get(m_ping);

					if (pressedCommands != null) {

						if (pressedCommands.isRightPressed()) {
							m_ship.correctRight();
						} else if (pressedCommands.isLeftPressed()) {
							m_ship.correctLeft();
						}
					}
				}
			} else if (lastFrame.m_lastShotAngle != null) {
				m_ship.setLastKnownShotAngle(lastFrame.m_lastShotAngle);
			}

			m_lastShotAngle = m_ship.getAngleByte();
		} else {
			// Ohne Schiff den zuletzt bekannten Schusswinkel übernehmen.
			m_lastShotAngle = lastFrame.m_lastShotAngle;
		}
	}

	/**
	 * 
	 * @param currentObjects
	 *            Objekte in diesem Frame.
	 * @param oldObjects
	 *            Objekte im letzten Frame.
	 * @param delta
	 *            Verstrichene Frames zwischen altem und aktuellen Status.
	 */
	private void findMatches(final List<? extends GameObject> currentObjects,
			final List<? extends GameObject> oldObjects, int delta, IMatchStrategy strategy) {

		List<GameObject> matches = new ArrayList<GameObject>();

		for (GameObject object : currentObjects) {

			// Ist das Objekt bereits mit einem Objekt im
			// alten Frame gekoppelt?
			if (object.getId() != 0) {
				continue;
			}

			// Nur Objekte mit gleichem Scalefaktor und Typ kommen in Frage.
			matches.clear();
			// When the current object is scaleable, only old objects with an equal scale factor
			// qualify. When it is typeable, only old objects of the same type qualify.
			for (GameObject oldObject : oldObjects) {
				if (object instanceof IScaleableGameObject) {

					IScaleableGameObject obstacle = (IScaleableGameObject) object;
					if (!(oldObject instanceof IScaleableGameObject)) {
						continue;
					}

					IScaleableGameObject oldObstacle = (IScaleableGameObject) oldObject;

					if (oldObstacle.getScaleFactor() != obstacle.getScaleFactor()) {
						continue;
					}
				}

				if (object instanceof ITypeableGameObject) {
					ITypeableGameObject obstacle = (ITypeableGameObject) object;
					if (!(oldObject instanceof ITypeableGameObject)) {
						continue;
					}

					ITypeableGameObject oldObstacle = (ITypeableGameObject) oldObject;

					if (oldObstacle.getType() != obstacle.getType()) {
						continue;
					}
				}

				// One candidate is taken directly, and several are left to the strategy. With
				// none, the object stays unpaired.
				if (strategy.satisfiesPrecondition(object, oldObject, delta)) {
					matches.add(oldObject);
				}
			}

			GameObject oldObject = null;
			if (matches.size() == 1) {
				oldObject = matches.get(0);
			} else if (matches.size() > 1) {
				oldObject = strategy.selectBestMatch(object, matches, delta);
			}

			if (oldObject != null) {
				object.track(oldObject, delta);
				// Das paßende Gegenstück nicht noch einmal
				// verwenden.
				boolean removed = oldObjects.remove(oldObject);
				if (!removed) {
					throw new IllegalStateException("oops!");
				}
			}
		}
	}

	/**
	 * Erzeugt die Levelnummer und -dauer aus der aktuellen und vorherigen
	 * Asteroidenanzahl. Muß nach {@link GameStatus#updateFrameCounter(GameStatus)}
	 * aufgerufen werden.
	 * 
	 * @param lastFrame
	 *            Spielstatus des letzten Frames
	 */
	private void updateRoundNumber(GameStatus lastFrame) {

		if (m_waitingForStart) {
			m_round = 0;
			m_roundDuration = 0;
		} else if (lastFrame != null && !m_gameStarting) {
			// A new status starts with duration 0, so this carries the previous value forward.
			// Frame time is added only while asteroids are present, so an empty field does not
			// extend the round.
			m_roundDuration += lastFrame.m_roundDuration;
			if (m_asteroids.size() > 0) {
				// Das hat den gleichen Effekt wie das Addieren um den Delta,
				// nur daß der Delta erst an dieser Stelle berechnet wird.
				int localDelta = m_frameNo - lastFrame.m_frameNo;
				m_roundDuration += localDelta;
			}

			m_round = lastFrame.getRound();

			boolean lastFrameAllAsteroidsCleared = lastFrame.getAsteroidCount() == 0;
			boolean thisFrameAsteroidsPresent = m_asteroids.size() > 0;

			// A new round starts only on the step from an empty field to one with asteroids. The
			// duration then restarts at 0.
			if (lastFrameAllAsteroidsCleared && thisFrameAsteroidsPresent) {
				m_round++;
				m_roundDuration = 0;
			}

		} else {
			m_round = 0;
			m_roundDuration = 0;
		}
	}

	/**
	 * Setzt den Frame-Counter auf den Delta zum letzten Frame hinzu.
	 * 
	 * @param lastFrame
	 *            Spielstatus des letzten Frames
	 */
	private void updateFrameCounter(GameStatus lastFrame) {

		// The frame counter restarts whenever the "SPIELER 1" text is shown. Otherwise it advances
		// by the wrap-aware delta.
		if (m_gameStarting) {
			m_frameNo = 0;
		} else {

			byte delta = (byte) (m_serverFrame - lastFrame.getServerFrame());
			m_frameNo = lastFrame.getFrameNo() + delta;
		}
	}

	/**
	 * The displayed score wraps at 100000, so the multiples lost from the last frame are added
	 * back. Example: last 199990 and shown 20 gives a = 1, and since 99990 > 20, a = 2, for
	 * 200020. A last score of NO_NUMBER gives a = 0 and leaves the value unchanged.
	 */
	private void correctScoreOverflow(GameStatus lastFrame) {

		if (isGameRunning()) {

			int scoreOne = lastFrame.getPlayerOneScore();

			int a = scoreOne / SCORE_OVERFLOW;

			int b = scoreOne % SCORE_OVERFLOW;

			if (b > m_playerOneScore) {
				a++;
			}

			if (!m_gameStarting) {
				m_playerOneScore += a * SCORE_OVERFLOW;
			}
		}
	}

	/**
	 * Contains all asteroids, followed by the saucer when one is present.
	 */
	public final List<ScaleableGameObject> getTargetList() {

		ArrayList<ScaleableGameObject> result = new ArrayList<ScaleableGameObject>();

		result.addAll(m_asteroids);
		if (m_saucer != null) {
			result.add(m_saucer);
		}

		return result;
	}

	public final List<GameObject> getObstacleList() {

		ArrayList<GameObject> result = new ArrayList<GameObject>();

		result.addAll(m_asteroids);

		for (Bullet bullet : m_bullets) {
			// Nur feindliche Schüsse sind Hindernisse
			if (bullet.getSource() == Bullet.HOSTILE) {
				result.add(bullet);
			}
		}

		if (m_saucer != null) {
			result.add(m_saucer);
		}

		return result;
	}

	/**
	 * Gibt das Spilerschiff zurück.
	 * 
	 * @return Spilerschiff-Objekt
	 */
	public final Ship getShip() {
		return m_ship;
	}

	/**
	 * Gibt den {@link Asteroid}-Eintrag im {@link GameStatus} mit dem
	 * angegebenen Index zurück.
	 * 
	 * @param index
	 *            Nummer des Asteroiden
	 * @return Entsprechendes {@link Asteroid}-Objekt
	 */
	public final Asteroid getAsteroid(int index) {
		return m_asteroids.get(index);
	}

	public final Asteroid getAsteroidById(final int id) {

		for (Asteroid asteroid : m_asteroids) {
			if (asteroid.getId() == id) {
				return asteroid;
			}
		}

		return null;
	}

	/**
	 * Gibt die Anzahl der erfaßten Asteroiden zurück.
	 * 
	 * @return Asteroidenanzahl
	 */
	public final int getAsteroidCount() {
		return m_asteroids.size();
	}

	/**
	 * Gibt alle Asteroiden zurück.
	 * 
	 * @return Liste aller Asteroiden
	 */
	public final List<Asteroid> getAsteroids() {

		// Callers get a copy, so removing entries, as findMatches does, leaves this status
		// unchanged.
		final List<Asteroid> asteroidsCopy = new ArrayList<Asteroid>();
		asteroidsCopy.addAll(m_asteroids);

		return asteroidsCopy;
	}

	public final Bullet getBullet(int index) {
		return m_bullets.get(index);
	}

	public final Bullet getBulletById(final int id) {

		for (Bullet bullet : m_bullets) {
			if (bullet.getId() == id) {
				return bullet;
			}
		}

		return null;
	}

	public final int getBulletCount() {
		return m_bullets.size();
	}

	public final List<Bullet> getBullets() {

		final List<Bullet> bulletsCopy = new ArrayList<Bullet>();
		bulletsCopy.addAll(m_bullets);

		return bulletsCopy;
	}

	public final Explosion getExplosion(int index) {
		return m_explosions.get(index);
	}

	public final Explosion getExplosionById(final int id) {

		for (Explosion explosion : m_explosions) {
			if (explosion.getId() == id) {
				return explosion;
			}
		}

		return null;
	}

	public final int getExplosionCount() {
		return m_explosions.size();
	}

	/**
	 * Gibt alle Explosionen zurück.
	 * 
	 * @return Liste aller Explosionen
	 */
	public final List<Explosion> getExplosions() {

		final List<Explosion> explosionsCopy = new ArrayList<Explosion>();
		explosionsCopy.addAll(m_explosions);

		return explosionsCopy;
	}

	/**
	 * Gibt das UFO-Objekt zurück.
	 * 
	 * @return UFO oder {@code null}, wenn keines erfaßt
	 */
	public final Saucer getSaucer() {
		return m_saucer;
	}

	/**
	 * Gibt die aktuelle Anzahl von Leben des Spielers zurück.
	 * 
	 * @return Anzahl der angezeigten Schiffsymbole
	 */
	public final int getLifeCount() {
		return m_lifeCount;
	}

	/**
	 * Gibt zurück, ob der aktuelle Frame gerade oder ungerade ist.
	 * 
	 * @return {@code true}, wenn der Frame gerade ist
	 */
	public final boolean isEvenFrame() {
		return m_evenFrame;
	}

	/**
	 * Gibt die Nummer des letzten Frames zurück.
	 * 
	 * @return Byteindex
	 */
	public final byte getServerFrame() {
		return m_serverFrame;
	}

	/**
	 * Ping-Byte aus der Vektorram.
	 * 
	 * @return "Ping"
	 */
	public final byte getPing() {
		return m_ping;
	}

	/**
	 * Gedachte Latenzkorrektur (siehe Ping).
	 * 
	 * @return Simulierte Latenz
	 */
	public final int getLatencyCorrection() {
		return m_latencyCorrection;
	}

	/**
	 * Gibt den Spielerpunktestand der Spielerpartei 1 zurück.
	 * 
	 * @return Spielerpunktestand 1 oder {@link GameStatus#NO_NUMBER}, wenn
	 *         nicht verfügbar
	 */
	public final int getPlayerOneScore() {
		return m_playerOneScore;
	}

	/**
	 * Gibt den Spielerpunktestand der Spielerpartei 2 zurück.
	 * 
	 * @return Spielerpunktestand 2 oder {@link GameStatus#NO_NUMBER}, wenn
	 *         nicht verfügbar
	 */
	public final int getPlayerTwoScore() {
		return m_playerTwoScore;
	}

	/**
	 * Gibt den Highscore zurück.
	 * 
	 * @return Highscore oder {@link GameStatus#NO_NUMBER}, wenn nicht verfügbar
	 */
	public final int getHighscore() {
		return m_highscore;
	}

	public final int getRound() {
		return m_round;
	}

	/**
	 * Dauer in Frames seit Beginn des Levels.
	 * 
	 * @return Anzahl Frames seit Beginn des Levels
	 */
	public final int getRoundDuration() {
		return m_roundDuration;
	}

	public final int getFrameNo() {
		return m_frameNo;
	}

	/**
	 * Gibt zurück, ob das Spiel noch nicht gestartet wurde und der Startknopf
	 * gedrückt werden soll.
	 * 
	 * @return {@code true}, wenn der Starttext angezeigt wird
	 */
	public final boolean isWaitingForStart() {
		return m_waitingForStart;
	}

	public final boolean isGameStarting() {
		return m_gameStarting;
	}

	/**
	 * Player two's score is shown only outside a running game. While it is absent (NO_NUMBER), the
	 * game counts as running.
	 */
	public final boolean isGameRunning() {
		return m_playerTwoScore == NO_NUMBER;
	}

	/**
	 * Gibt zurück, ob das Spiel vorbei ist.
	 * 
	 * @return {@code true}, wenn das Spiel vorbei ist
	 */
	public final boolean isGameEnding() {
		return m_gameEnding;
	}
}
