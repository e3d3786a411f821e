/*
 * Integration tests that start the BCM plugin jar in StandInProxy inside a fresh temporary plugins
 * folder. They drive it with the text lines the proxy reads: console commands, "join NAME IP
 * PERMISSIONS" and "as NAME COMMAND". Each test compares the printed output and the config.yml the
 * plugin saved on disk. The default config and a copied GeoIP.dat are in place before the plugin
 * is enabled, and run() clears captured output first, so each assertion sees only the lines its
 * own commands produced.
 */
package me.tade.bcm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import standin.StandInProxy;

/** Each test loads a plugin jar into the stand-in proxy, as the proxy loads it from plugins/. */
class BCMIT {

	/**
	 * JUnit makes a new directory for each test, so every test starts without a config.yml and the
	 * plugin writes its default one.
	 */
	@TempDir
	Path root;
	/**
	 * Collects everything the proxy prints, for players and console alike, as UTF-8 text.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Replaced on every start(), so after a second start the test talks only to the new proxy.
	 */
	StandInProxy proxy;

	@BeforeEach
	void start() throws IOException {
		// The jar under test is named by the bcm.jar system property; if that is unset, Paths.get
		// receives null and setup fails.
		start(System.getProperty("bcm.jar"));
	}

	void start(String jar) throws IOException {
		Path plugins = root.resolve("plugins");
		// plugins/BCM must exist before GeoIP.dat is copied into it, and it is the folder where
		// configFile() finds the plugin's config.yml.
		Files.createDirectories(plugins.resolve("BCM"));
		// REPLACE_EXISTING lets start() run twice on one root, as the restart in the first test
		// does.
		Files.copy(Paths.get(jar), plugins.resolve("BCM.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("/usr/share/GeoIP/GeoIP.dat"), plugins.resolve("BCM/GeoIP.dat"), StandardCopyOption.REPLACE_EXISTING);
		proxy = new StandInProxy(plugins.toFile(), new PrintStream(out, true, UTF_8));
		proxy.start();
	}

	String run(String... lines) {
		out.reset();
		for (String line : lines) {
			proxy.handle(line);
		}
		return out.toString(UTF_8);
	}

	Path configFile() {
		return root.resolve("plugins/BCM/config.yml");
	}

	Configuration config() throws IOException {
		// Reads the file on disk, not the plugin's memory, so assertions prove that each change
		// was saved.
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile().toFile());
	}

	@Test
	void startWritesDefaultConfigOnlyWhenNoneExists() throws IOException {
		// config.yml here is the file the plugin copied on its first enable.
		Configuration config = config();
		for (String flag : List.of("ips.whitelisted", "ips.blocked", "countries.whitelisted", "countries.blocked", "proxy")) {
			assertFalse(config.getBoolean("allows." + flag), flag);
		}
		assertTrue(config.getStringList("ips.blocked").isEmpty());
		assertTrue(config.getString("messages.join").contains("%player%"));
		// Relies on the default file holding the exact text "proxy: false". The flag still being
		// true after a new proxy starts on the same folder proves an existing file is not
		// overwritten.
		Files.writeString(configFile(), Files.readString(configFile()).replace("proxy: false", "proxy: true"));
		start(System.getProperty("bcm.jar"));
		assertTrue(config().getBoolean("allows.proxy"));
	}

	@Test
	void bareCommandReloadsAHandEditAndSavesIt() throws IOException {
		Files.writeString(configFile(), Files.readString(configFile()).replace("proxy: false", "proxy: true"));
		// The edit is made only on disk, and bare bcm reloads it and reports in two lines.
		assertEquals("[CONSOLE] §cReloading config file\n[CONSOLE] §aConfig file reloaded\n", run("bcm"));
		assertEquals("", run("join Carl 127.0.0.1"));
		// The file still holds true after the command, so what the plugin wrote back kept the hand
		// edit.
		assertTrue(config().getBoolean("allows.proxy"));
	}

	@Test
	void ipsFlipsItsFlags() throws IOException {
		// "Blocked" with a capital is accepted, so the flag name is matched without regard to
		// case. Each call flips one flag from false to true and saves it.
		assertEquals("[CONSOLE] §aYou allowed whitelisted ips\n[CONSOLE] §aYou allowed blocked ips\n[CONSOLE] §aYou allowed proxy\n",
				run("bcm ips whitelisted", "bcm ips Blocked", "bcm ips proxy"));
		assertTrue(config().getBoolean("allows.ips.whitelisted"));
		assertTrue(config().getBoolean("allows.ips.blocked"));
		assertTrue(config().getBoolean("allows.proxy"));
		// A second "blocked" turns that flag back off, and the unknown flag "other" prints
		// nothing.
		assertEquals("[CONSOLE] §aYou disallowed blocked ips\n", run("bcm ips blocked", "bcm ips other"));
		assertFalse(config().getBoolean("allows.ips.blocked"));
	}

	@Test
	void countriesFlipsItsFlags() throws IOException {
		assertEquals("[CONSOLE] §aYou allowed whitelisted countries\n[CONSOLE] §aYou allowed blocked countries\n",
				run("bcm countries whitelisted", "bcm countries blocked"));
		assertTrue(config().getBoolean("allows.countries.whitelisted"));
		assertTrue(config().getBoolean("allows.countries.blocked"));
		// A second call on the same flag flips it back to false.
		assertEquals("[CONSOLE] §aYou disallowed whitelisted countries\n", run("bcm countries whitelisted"));
		assertFalse(config().getBoolean("allows.countries.whitelisted"));
	}

	@Test
	void addipAndRemoveipEditTheLists() throws IOException {
		// The second argument picks ips.blocked or ips.whitelisted, and the two lists stay
		// separate.
		assertEquals("[CONSOLE] §aIP: 1.2.3.4 was added\n", run("bcm addip blocked 1.2.3.4"));
		run("bcm addip whitelisted 5.6.7.8");
		assertEquals(List.of("1.2.3.4"), config().getStringList("ips.blocked"));
		assertEquals(List.of("5.6.7.8"), config().getStringList("ips.whitelisted"));
		// Removing an address no longer listed gives the red "not in config" message instead of
		// failing.
		assertEquals("[CONSOLE] §aIP: 1.2.3.4 was removed\n[CONSOLE] §cIP: 1.2.3.4 is not in config\n",
				run("bcm removeip blocked 1.2.3.4", "bcm removeip blocked 1.2.3.4"));
		assertEquals(List.of(), config().getStringList("ips.blocked"));
		assertEquals(List.of("5.6.7.8"), config().getStringList("ips.whitelisted"));
	}

	@Test
	void adduseripAndRemoveuseripUseAnOnlinePlayersIp() throws IOException {
		// Alice must be online, because adduserip takes the address of a player who has joined.
		run("join Alice 8.8.8.8");
		// The name is echoed lower-cased as alice, though it was typed as Alice.
		assertEquals("[CONSOLE] §aIP: 8.8.8.8 from user: alice was added\n", run("bcm adduserip blocked Alice"));
		assertEquals(List.of("8.8.8.8"), config().getStringList("ips.blocked"));
		assertEquals("[CONSOLE] §aIP: 8.8.8.8 from user: alice was removed\n[CONSOLE] §cIP: 8.8.8.8 from user: alice is not in config\n",
				run("bcm removeuserip blocked alice", "bcm removeuserip blocked alice"));
		// Bob never joined, so the lookup fails and neither list changes.
		assertEquals("[CONSOLE] §cPlayer: bob is offline or nickname is bad, try again\n", run("bcm adduserip whitelisted Bob"));
		assertEquals(List.of(), config().getStringList("ips.blocked"));
		assertEquals(List.of(), config().getStringList("ips.whitelisted"));
	}

	@Test
	void addcountryAndRemovecountryKeepNamesOfSeveralWords() throws IOException {
		// The words after the list name are joined with a space, so "United Kingdom" is stored as
		// one entry.
		assertEquals("[CONSOLE] §aCountry: United Kingdom was added\n", run("bcm addcountry blocked United Kingdom"));
		assertEquals(List.of("United Kingdom"), config().getStringList("countries.blocked"));
		// Turns on allows.countries.blocked so the listed country kicks Bob from 81.2.69.160.
		run("bcm countries blocked");
		assertEquals("Bob disconnected: Your country is not allowed on this server\n", run("join Bob 81.2.69.160"));
		assertEquals("[CONSOLE] §aCountry: United Kingdom was removed\n[CONSOLE] §cCountry: United Kingdom is not in config\n",
				run("bcm removecountry blocked United Kingdom", "bcm removecountry blocked United Kingdom"));
		assertEquals(List.of(), config().getStringList("countries.blocked"));
	}

	@Test
	void commandNeedsPermission() throws IOException {
		// Alice holds no permissions and Admin holds bcm.cmds.allow, while the console passes
		// every permission check.
		run("join Alice 8.8.8.8", "join Admin 8.8.4.4 bcm.cmds.allow");
		assertEquals("[Alice] §cYou dont have permission to perform this command\n", run("as Alice bcm ips proxy"));
		// The refused command must leave the flag unchanged.
		assertFalse(config().getBoolean("allows.proxy"));
		assertEquals("[Admin] §aYou allowed proxy\n", run("as Admin bcm ips proxy"));
	}

	@Test
	void joinsAreAnnouncedToHoldersOfEachPermission() {
		// Alice gets join and block notices and Eve gets only proxy kicks. Output from these two
		// joins is discarded.
		run("join Alice 8.8.8.8 bcm.message.join bcm.message.blocked", "join Eve 8.8.4.4 bcm.message.usingproxy");
		assertEquals("[Alice] §aBob §7joined from §eUnited Kingdom §7(81.2.69.160)\n"
				+ "[Alice] §aLo §7joined from §eN/A §7(127.0.0.1)\n"
				+ "[Eve] §cLo §7from §eN/A §7(127.0.0.1) was kicked for using a proxy\n"
				+ "Lo disconnected: Proxies are not allowed on this server\n", run("join Bob 81.2.69.160", "join Lo 127.0.0.1"));
		run("bcm countries blocked", "bcm addcountry blocked United Kingdom");
		// For a blocked country, the join notice comes first, then the block notice, then the
		// kick.
		assertEquals("[Alice] §aDave §7joined from §eUnited Kingdom §7(81.2.69.160)\n"
				+ "[Alice] §cDave §7from §eUnited Kingdom §7(81.2.69.160) was blocked\n"
				+ "Dave disconnected: Your country is not allowed on this server\n", run("join Dave 81.2.69.160"));
	}

	@Test
	void blockedListsKickIpFirstThenCountryButNotBypass() {
		run("bcm ips blocked", "bcm addip blocked 8.8.8.8", "bcm countries blocked", "bcm addcountry blocked United States");
		// Alice's address is listed by IP, and the IP message appears, so the IP check runs before
		// the country check.
		assertEquals("Alice disconnected: Your IP is not allowed on this server\n", run("join Alice 8.8.8.8"));
		assertEquals("Bob disconnected: Your country is not allowed on this server\n", run("join Bob 8.8.4.4"));
		// Carl's bcm.bypass.all lets him past the IP block, and Dave from United Kingdom matches
		// neither list.
		assertEquals("", run("join Carl 8.8.8.8 bcm.bypass.all", "join Dave 81.2.69.160"));
	}

	@Test
	void whitelistsKickWhoIsNotListed() {
		// With the IP whitelist on, only listed addresses may join.
		run("bcm ips whitelisted", "bcm addip whitelisted 8.8.8.8", "bcm addip whitelisted 81.2.69.160");
		assertEquals("Alice disconnected: Your IP is not allowed on this server\n", run("join Alice 8.8.4.4"));
		run("bcm countries whitelisted", "bcm addcountry whitelisted United Kingdom");
		// Bob's IP is whitelisted but his country is not, so the country whitelist kicks him.
		assertEquals("Bob disconnected: Your country is not allowed on this server\n", run("join Bob 8.8.8.8"));
		// Carl's address and its country United Kingdom are on both whitelists.
		assertEquals("", run("join Carl 81.2.69.160"));
	}

	@Test
	void unknownCountryIsKickedUnlessProxiesAreAllowed() throws IOException {
		assertEquals("Alice disconnected: Proxies are not allowed on this server\n", run("join Alice 127.0.0.1"));
		run("bcm ips proxy");
		assertEquals("", run("join Bob 127.0.0.1"));
		// Turns proxy back off before the database is removed.
		run("bcm ips proxy");
		Files.delete(root.resolve("plugins/BCM/GeoIP.dat"));
		assertEquals("[Carl] §aCarl §7joined from §eN/A §7(8.8.8.8)\nCarl disconnected: Proxies are not allowed on this server\n",
				run("join Carl 8.8.8.8 bcm.message.join"));
	}

	@Test
	void firstPartsJarHasTheOlderCommand(@TempDir Path other) throws IOException {
		// A second temporary folder, so this jar starts with its own default config.
		root = other;
		start(System.getProperty("bcm.jar.001"));
		// No output at all, not even "No such command", so the bcm command is registered but
		// prints nothing for adduserip in this jar, while the country commands and the join kick
		// below still work.
		assertEquals("", run("bcm adduserip blocked Alice"));
		assertEquals("[CONSOLE] §aCountry: United Kingdom was added\n[CONSOLE] §aYou allowed blocked countries\nBob disconnected: Your country is not allowed on this server\n",
				run("bcm addcountry blocked United Kingdom", "bcm countries blocked", "join Bob 81.2.69.160"));
	}
}
