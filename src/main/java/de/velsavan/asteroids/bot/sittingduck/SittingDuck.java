/*
 * Drives a ship that never thrusts. Each frame it reads the planned shots from a MoveListManager
 * running on its own daemon thread, fires when the current frame is the first move's shot frame,
 * and turns toward the angle of the next useful move. It also jumps to hyperspace when an obstacle
 * would touch the ship one frame ahead. gameStatusUpdated must run before compute, since compute
 * reads the status stored there.
 */
package de.velsavan.asteroids.bot.sittingduck;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.client.Commands;
import de.velsavan.asteroids.client.GameStatusEvent;
import de.velsavan.asteroids.game.field.Point;
import de.velsavan.asteroids.game.objects.GameObject;
import de.velsavan.asteroids.game.objects.Ship;
import de.velsavan.asteroids.game.state.GameStatus;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Bot, der auf der Stelle bleibt, sich zu den Zielen dreht, schießt und notfalls in den Hyperraum flieht.
 */
public class SittingDuck implements IAsteroidsBot {
    private static final Logger LOGGER = Logger.getLogger(SittingDuck.class);

    private MoveListManager m_moveListManager;
    private GameStatus m_gameStatus;

    public SittingDuck() {
        m_moveListManager = new MoveListManager();
        // The manager runs as a daemon thread, so it does not keep the JVM alive. The thread that
        // constructs the bot is raised to maximum priority.
        Thread t = new Thread(m_moveListManager, "MoveListManager");
        t.setDaemon(true);
        t.start();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public final void gameStatusUpdated(GameStatusEvent event) {
        // The event goes to the manager first; its status then becomes the one compute works on.
        m_moveListManager.gameStatusUpdated(event);
        m_gameStatus = event.getGameStatus();
    }

    @Override
    public final Commands compute() {
        Commands commands = new Commands();
        Ship ship = m_gameStatus.getShip();

        if (ship != null) {
            // Moves are asked for by current frame and current shot angle, and the first entry is
            // treated as the next planned shot.
            List<Move> moves = m_moveListManager.getMoves(m_gameStatus.getFrameNo(), ship.getShotAngle());
            Move move = null;
            if (moves.size() > 0) {
                move = moves.get(0);
            }

            // desired Shot Frame?
            if (move != null && m_gameStatus.getFrameNo() == move.getShotFrameNo()) {
                // This is logged only when the actual angle differs from the planned one; the shot
                // is fired anyway.
                if (LOGGER.isInfoEnabled() && (ship.getShotAngle() != move.getAngle())) {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("Bullet angle missed! [desiredAngle=");
                    sb.append(move.getAngle());
                    sb.append(" actualAngle=");
                    sb.append(ship.getShotAngle());
                    sb.append("]");
                    LOGGER.info(sb.toString());
                }
                commands.pressFire(true);
                // The fired move is handed back to the manager together with the frame it was
                // fired in.
                m_moveListManager.trackShot(move, m_gameStatus.getFrameNo());

                // Nächsten Zug mit anderem Ziel und mindestens zwei Frames Abstand suchen
                int index = 1;
                // Skips moves on the same target and moves due within one frame. Example at frame
                // 100 with moves [target 5 at 104, target 7 at 101, target 8 at 103] after the
                // fired move on target 5: the first is skipped for its target, the second because
                // 101-100=1, and target 8 becomes the rotation goal.
                while ((index < moves.size())
                    && ((moves.get(index).getTargetId() == move.getTargetId()) || (moves.get(index).getShotFrameNo()
                        - m_gameStatus.getFrameNo() <= 1))) {
                    index++;
                }
                if (index < moves.size()) {
                    move = moves.get(index); // Zweitschuss
                }
            }

            if (move != null) {
                // A positive step count turns left, a negative one turns right, and zero leaves
                // the ship's heading unchanged.
                int requiredSteps = ship.getRequiredSteps(move.getAngle());
                if (requiredSteps > 0) {
                    commands.pressLeft(true);
                }
                else if (requiredSteps < 0) {
                    commands.pressRight(true);
                }
            }

            considerHyperSpaceEscape(commands);

        } // ship!=null
        return commands;
    }

    private void considerHyperSpaceEscape(Commands commands) {
        // Gefahr auf Kollisionskurs mit Asteroid? Dann Hyperspace!
        List<GameObject> obstacleList = m_gameStatus.getObstacleList();
        Ship ship = m_gameStatus.getShip();

        // Each obstacle is projected one frame ahead relative to the ship. Its squared distance is
        // compared with the sum of both squared radii, and the first hit stops the loop.
        for (GameObject obstacle : obstacleList) {
            Point location = obstacle.relativeProject(1);
            double dist = location.getX() * location.getX() + location.getY() * location.getY();
            if (dist < obstacle.getSquareRadius() + ship.getSquareRadius()) {
                commands.pressHyperspace(true);
                break;
            }
        }
    }
}
