/*
 * Makes sure a config.yml exists in the plugin's data folder, copying the bundled default only
 * when the file is absent, then loads it into the public config field and registers the command
 * and the join listener. Both receive this plugin, so they share one config that reloadConfig
 * replaces and saveConfig writes back.
 */
package me.tade.bcm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	
	public Configuration config;
	
	@Override
	public void onEnable() {
		getDataFolder().mkdirs();
		File file = new File(getDataFolder(), "config.yml");
		if(!file.exists()) {
			try(InputStream in = getResourceAsStream("config.yml")) {
				Files.copy(in, file.toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Loaded before the registrations so the command and listener find a config. If loading
		// throws, the trace is printed and config keeps its earlier value, which is null on first
		// enable.
		reloadConfig();
		getProxy().getPluginManager().registerCommand(this, new BCMCmd(this));
		getProxy().getPluginManager().registerListener(this, new PlayerJoin(this));
	}
	
	public void reloadConfig() {
		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void saveConfig() {
		try {
			// Writes the in-memory config over the file, so edits made on disk since the last
			// reloadConfig are lost.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
