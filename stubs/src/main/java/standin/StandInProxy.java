/*
 * A plain stand-in for the BungeeCord proxy, which no registry serves. It loads the plugin jars in
 * ./plugins through bungeecord-api's own PluginManager, as the proxy does, then reads standard input:
 * "join NAME IP [PERMISSION ...]" lets a player join, "as NAME COMMAND ..." runs a command as that
 * player, and any other line is a console command. What players and the console receive is printed
 * as "[NAME] text". Members that neither the plugin nor the PluginManager calls throw.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import com.google.common.net.InetAddresses;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final File pluginsFolder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console;

	public StandInProxy(File pluginsFolder, PrintStream out) {
		this.pluginsFolder = pluginsFolder;
		this.out = out;
		this.console = sender(CommandSender.class, "CONSOLE", null, null);
		// The PluginManager logs its errors through the instance; tests start several proxies in one JVM.
		if (getInstance() == null) {
			setInstance(this);
		}
	}

	public static void main(String[] args) throws IOException {
		StandInProxy proxy = new StandInProxy(new File("plugins"), System.out);
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			proxy.handle(line);
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	public void start() {
		pluginsFolder.mkdirs();
		pluginManager.detectPlugins(pluginsFolder);
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public void handle(String line) {
		String[] words = line.trim().split(" +");
		if (words[0].equals("join") && words.length >= 3) {
			Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
			// Every player's address gets port 25565 here, whereas a real BungeeCord connection
			// reports the client's own port.
			InetSocketAddress address = new InetSocketAddress(InetAddresses.forString(words[2]), 25565);
			ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], address, permissions);
			players.put(words[1].toLowerCase(), player);
			// The completion callback does nothing in this stub, while BungeeCord goes on with the
			// player's login in it.
			pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {}));
		} else if (words[0].equals("as") && words.length >= 3) {
			ProxiedPlayer player = getPlayer(words[1]);
			if (player == null) {
				out.println(words[1] + " is not online");
			} else {
				dispatch(player, line.trim().split(" +", 3)[2]);
			}
		} else if (!line.isBlank()) {
			dispatch(console, line.trim());
		}
	}

	private void dispatch(CommandSender sender, String commandLine) {
		if (!pluginManager.dispatchCommand(sender, commandLine)) {
			out.println("No such command: " + commandLine);
		}
	}

	/** A player or the console; null permissions hold every permission. */
	private <T extends CommandSender> T sender(Class<T> type, String name, InetSocketAddress address, Set<String> permissions) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
				case "getName":
				case "toString":
					return name;
				case "getAddress":
					return address;
				case "hasPermission":
					return permissions == null || permissions.contains(args[0]);
				case "sendMessage":
					if (args[0] instanceof String) {
						out.println("[" + name + "] " + args[0]);
						return null;
					}
					break;
				case "disconnect":
					if (args[0] instanceof String) {
						players.remove(name.toLowerCase());
						out.println(name + " disconnected: " + args[0]);
						return null;
					}
					break;
			}
			throw new UnsupportedOperationException(method.toString());
		}));
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public ProxyConfig getConfig() {
		// Only isLogCommands answers, always false; every other getter throws, unlike BungeeCord,
		// which answers them from its configuration.
		return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[] { ProxyConfig.class }, (self, method, args) -> {
			if (method.getName().equals("isLogCommands")) {
				return false;
			}
			throw new UnsupportedOperationException(method.toString());
		});
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, whereas BungeeCord returns the disabled commands from its
		// configuration.
		return Collections.emptyList();
	}

	/**
	 * From here on each method throws, while BungeeCord implements them all.
	 */
	@Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
	@Override public String getName() { throw new UnsupportedOperationException(); }
	@Override public String getVersion() { throw new UnsupportedOperationException(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	@Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	@Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	@Override public void stop() { throw new UnsupportedOperationException(); }
	@Override public void stop(String reason) { throw new UnsupportedOperationException(); }
	@Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	@Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	@Override public String getGameVersion() { throw new UnsupportedOperationException(); }
	@Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	@Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	@Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
	@Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	@Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	@Override public Title createTitle() { throw new UnsupportedOperationException(); }
	@Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
