package de.velsavan.asteroids;

import de.velsavan.asteroids.bot.IAsteroidsBot;
import de.velsavan.asteroids.bot.research.RecordAngleByte;
import de.velsavan.asteroids.bot.research.ShipMotionAnalyzer;
import de.velsavan.asteroids.bot.research.ShotAngleCorrectnessTester;
import de.velsavan.asteroids.bot.simplebot.SimpleBot;
import de.velsavan.asteroids.bot.sittingduck.SittingDuck;
import de.velsavan.asteroids.client.MameClient;
import de.velsavan.asteroids.client.ServerBusyException;
import de.velsavan.asteroids.gui.TelemetryViewer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;

/**
 * Simple demo main class to start the bot from the command line. This provides
 * an easy and unified way to configure the command arguments of the program.
 */
public class Main
{

  /** Default address of server. */
  private static final String DEFAULT_SERVER_ADDRESS = "127.0.0.1";
  /** Default port of Asteroids server. */
  private static final int DEFAULT_SERVER_PORT = 1979;
  /** Argument for graphical user interface. */
  private static final String GUI_OPTION = "g";
  /** Argument for latency correction. */
  private static final String LATENCY_OPTION = "l";
  /** Argument for choosing the bot. */
  private static final String BOT_OPTION = "b";
  /** Argument for help screen. */
  private static final String HELP_OPTION = "h";
  
  /** 
   * Main method which is called when the programm is started from the
   * command line. 
   * @param args 
   *   command line arguments
   */
  public static void main(String[] args)
  {
    // The banner is printed before parsing, so it also appears on help output and on parse errors.
    System.out.println("Sitting Duck Asteroids Bot");
    System.out.println("Copyright (C) 2008 Sam Sample");
    
    Options options = createOptions();
    Parser parser = new GnuParser();
    try
    {
      CommandLine cmd = parser.parse(options, args);
      
      // Help takes precedence: with -h no connection is attempted, whatever other options or
      // addresses are given.
      if (cmd.hasOption(HELP_OPTION))
      {
        new HelpFormatter().printHelp(
            "SittingDuck [options] <address[:port]>", options);
      }
      else
      {
        // Network failures and a busy server end the process with exit status 1, as parse errors
        // do.
        try
        {
          startBot(cmd);
        }
        catch (IOException e)
        {
          System.err.println("Network error: " + e.getMessage());
          System.exit(1);
        }
        catch (ServerBusyException e)
        {
          System.err.println("Server is busy: " + e.getMessage());
          System.exit(1);
        }
      }
    }
    catch (ParseException e)
    {
      System.err.println("Error parsing command line: " + e.getMessage());
      System.exit(1);
    }
  }
  
  /**
   * Create options for commandline parser.
   * @return
   *   options for commandline parser
   */
  private static Options createOptions()
  {
    Options options = new Options();
    options.addOption(new Option(
        GUI_OPTION, "gui", false, "start with graphical user interface"));
    Option o = new Option(
        LATENCY_OPTION, "latency", true, "set latency correction");
    o.setArgName("frames");
    // With a Number type, commons-cli turns the value into a Long for integer text and a Double
    // for text with a decimal point.
    o.setType(Number.class);
    options.addOption(o);
    o = new Option(BOT_OPTION, "bot", true, "bot to play: sittingduck (default), simplebot, "
        + "recordanglebyte, shipmotionanalyzer or shotanglecorrectnesstester");
    o.setArgName("name");
    options.addOption(o);
    options.addOption(new Option(HELP_OPTION, "help", false, "show this message"));
    return options;
  }

  /**
   * Start the bot.
   * @param cmd
   *   commandline
   * @throws IOException
   *   if network problems occur 
   * @throws ServerBusyException
   *   if server is currently serving another client
   * @throws ParseException
   *   if the bot name is unknown
   */
  private static void startBot(final CommandLine cmd)
  throws IOException, ServerBusyException, ParseException
  {
    IAsteroidsBot bot = createBot(cmd.getOptionValue(BOT_OPTION, "sittingduck"));
    int latencyCorrection = 0;
    Object o = cmd.getOptionObject(LATENCY_OPTION);
    // Only an integer value is used; a decimal value, an unparsable one or a missing option leaves
    // the correction at 0.
    if (o instanceof Long)
    {
      latencyCorrection = ((Long) o).intValue();
      // Pluralised for display, e.g. "-l 1" prints "1 frame" and "-l 2" prints "2 frames".
      System.out.println("Latency correction activated: " 
          + latencyCorrection + " frame" + (latencyCorrection != 1 ? "s" : ""));
    }

    
    String serverAddress = DEFAULT_SERVER_ADDRESS;
    String[] args = cmd.getArgs();
    if (args.length > 0)
    {
      // Only the last positional argument is used; earlier ones are ignored.
      serverAddress = args[args.length - 1];
    }
    InetSocketAddress serverSocketAddress = getServerAddress(serverAddress);
    
    System.out.println("Connecting to " +
        serverSocketAddress.getHostName()
        + ":" + serverSocketAddress.getPort());

    MameClient client = new MameClient(serverSocketAddress, bot, latencyCorrection);
    if (cmd.hasOption(GUI_OPTION))
    {
      // The viewer is registered before run() so it receives updates from the first frame.
      client.addGameStatusListener(new TelemetryViewer());
    }
    try
    {
      client.run();
    }
    finally
    {
      client.close();
    }
  }
  
  /**
   * Create the bot chosen on the command line.
   * @param name
   *   name of the bot, in any case
   * @return
   *   the new bot
   * @throws ParseException
   *   if the name is unknown
   */
  private static IAsteroidsBot createBot(final String name) throws ParseException
  {
    String key = name.toLowerCase(Locale.ROOT);
    if (key.equals("sittingduck"))
    {
      return new SittingDuck();
    }
    else if (key.equals("simplebot"))
    {
      return new SimpleBot();
    }
    else if (key.equals("recordanglebyte"))
    {
      return new RecordAngleByte();
    }
    else if (key.equals("shipmotionanalyzer"))
    {
      return new ShipMotionAnalyzer();
    }
    else if (key.equals("shotanglecorrectnesstester"))
    {
      return new ShotAngleCorrectnessTester();
    }
    throw new ParseException("Unknown bot: " + name);
  }

  /**
   * Get server address from address string.
   * @param address
   *   server address as "address[:port]"
   * @return
   *   corresponding socket address
   * @throws IOException
   *   if address is invalid
   */
  private static InetSocketAddress getServerAddress(String address)
  throws IOException
  {
    // Only the first two colon-separated parts are read, e.g. "host:1979:x" connects to host on
    // port 1979.
    String[] parts = address.split(":");
    try
    {
      // May resolve the name; an unknown host is rethrown as IOException so main reports it as a
      // network error.
      InetAddress serverAddress = InetAddress.getByName(parts[0]);
      int serverPort = DEFAULT_SERVER_PORT;
      if (parts.length > 1)
      {
        // A non-numeric port is rethrown as IOException below.
        serverPort = Integer.parseInt(parts[1]);
      }
      return new InetSocketAddress(serverAddress, serverPort);
    }
    catch (UnknownHostException e)
    {
      throw new IOException("Invalid server host: " + parts[0], e);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid server port: " + parts[1], e);
    }
  }
}
