/*
 * Starts Main in a separate JVM with the test's own class path, then checks its exit code,
 * standard output and standard error for the help option, an unknown bot and a bad port. Each test
 * calls run, which fills m_out and m_err before the assertions read them.
 */
package de.velsavan.asteroids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * Runs the program as it is started from the command line, in a JVM of its own.
 */
public class MainTest {

  /**
   * Standard output and standard error of the last run, decoded as UTF-8; each call to run
   * replaces both.
   */
  private String m_out;
  private String m_err;

  private int run(String... args) throws Exception {
    // The command is the running JVM's java binary, then -cp with this test's class path, then
    // Main's class name, then the arguments, so four fixed slots come before args.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    command[3] = Main.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.redirectError(ProcessBuilder.Redirect.PIPE);
    Process process = builder.start();
    // Closing stdin gives the child an immediate end of input.
    process.getOutputStream().close();
    m_out = read(process.getInputStream());
    m_err = read(process.getErrorStream());
    return process.waitFor();
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }

  @Test
  public void helpPrintsTheUsageWithoutConnecting() throws Exception {
    // The socket is bound on a free loopback port before the child starts, so any datagram sent
    // during the run is queued and still received below, even though the child has already exited.
    DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    try {
      assertEquals(0, run("-g", "-h", "127.0.0.1:" + server.getLocalPort()));
      assertTrue(m_out, m_out.startsWith("Sitting Duck Asteroids Bot"));
      assertTrue(m_out, m_out.contains("usage: SittingDuck [options] <address[:port]>"));
      for (String option : new String[] { "-b,--bot <name>", "-g,--gui", "-h,--help", "-l,--latency <frames>" }) {
        assertTrue(option, m_out.contains(option));
      }
      server.setSoTimeout(200);
      server.receive(new DatagramPacket(new byte[64], 64));
      fail("help connected to the server");
    } catch (SocketTimeoutException e) {
      // nothing was sent
    } finally {
      server.close();
    }
  }

  @Test
  public void unknownBotIsAParseError() throws Exception {
    assertEquals(1, run("-b", "nosuchbot"));
    assertEquals("Error parsing command line: Unknown bot: nosuchbot", m_err.trim());
    assertTrue(m_out, !m_out.contains("Connecting"));
  }

  @Test
  public void invalidPortIsANetworkError() throws Exception {
    assertEquals(1, run("127.0.0.1:abc"));
    assertEquals("Network error: Invalid server port: abc", m_err.trim());
  }
}
