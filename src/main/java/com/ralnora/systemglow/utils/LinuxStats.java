package com.ralnora.systemglow.utils;

import android.os.Build;

import com.b.a.d;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CPU counters from /proc and /sys and derives usage figures from them. readProcStat returns
 * the aggregate "cpu" line of /proc/stat. computeCpuUsage takes two such lines sampled at
 * different times and divides the growth in non-idle ticks by the growth in all ticks.
 * readAllTimeInState collects, core by core, the frequency-to-time table of each CPU until one
 * core's file yields nothing.
 */
public final class LinuxStats
{

	public float computeCpuUsage(String procStat1, String procStat2)
	{
		// Splitting on a single whitespace char turns "cpu  u n s i ..." into ["cpu", "", u, n, s,
		// i, ...], which is why the counters start at index 2 and idle sits at index 5.
		String[] statStrings1 = procStat1.split("\\s");
		String[] statStrings2 = procStat2.split("\\s");
		long idleTime1 = parseIdleTime(statStrings1);
		long activeTime1 = sumActiveTimes(statStrings1);
		long idleTime2 = parseIdleTime(statStrings2);
		long activeTime2 = sumActiveTimes(statStrings2);
		// -1 covers a parse failure in either sample and counters that did not move forward
		// between the samples.
		if (idleTime1 < 0 || activeTime1 < 0 || idleTime2 < 0 || activeTime2 < 0
				|| (idleTime2 + activeTime2 <= idleTime1 + activeTime1) || activeTime2 < activeTime1)
			return -1;
		// Example: active 1000 to 1060 and idle 4000 to 4140 give 60 / 200 * 100 = 30.
		return ((float) (activeTime2 - activeTime1) / ((idleTime2 + activeTime2) -
				(idleTime1 + activeTime1))) * 100.0f;
	}

	public long sumActiveTimes(String[] statStrings)
	{
		long activeTime = 0;
		// Every field except idle counts as active, including any iowait, irq and steal columns
		// after idle.
		for (int i = 2; i < statStrings.length; i++) // 0 = "cpu" (cpu stats), 1 = empty space
			if (i != 5) // time 5 = idle time
			{
				try
				{
					activeTime += Long.parseLong(statStrings[i]);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					// One unparsable field makes the whole sum -1, which computeCpuUsage then
					// rejects.
					return -1;
				}
			}
		return activeTime;
	}

	public String readProcStat()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		// Below API 26 /proc/stat is read directly, otherwise through a shell command
		{
			RandomAccessFile reader = null;
			String procStat = null;
			try
			{
				reader = new RandomAccessFile("/proc/stat", "r");
				// Only the first line is read, which holds the totals over all CPUs.
				procStat = reader.readLine();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException e)
					{
						SystemGlowUtils.logError("SystemGlow.LinuxUtils", "Error closing reader.");
					}
				}
				else SystemGlowUtils.logError("SystemGlow.LinuxUtils", "Could not get process stat!");
			}
			return procStat;
		}
		else
		{
			// From API 26 the first element of the list returned by d.d_2.a for this command is
			// used; an empty list gives null.
			List<String> result = d.d_2.a("cat /proc/stat");
			if(!result.isEmpty())
			{
				return result.get(0);
			}
			else
			{
				return null;
			}
		}
	}

	public long parseIdleTime(String[] statStrings)
	{
		try
		{
			return Long.parseLong(statStrings[5]);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public List<Map<String, String>> readAllTimeInState()
	{
		List<Map<String, String>> allTimeInState = new ArrayList<>();

		int core = 0;
		Map<String, String> timeInState;
		// An empty map ends the loop, so cores numbered after the first unreadable file are not
		// collected.
		while((timeInState = readTimeInState(core)) != null && !timeInState.isEmpty())
		{
			allTimeInState.add(timeInState);
			core++;
		}

		return allTimeInState;
	}

	private Map<String, String> readTimeInState(int core)
	{
		Map<String, String> timeInState = new LinkedHashMap<>();
		BufferedReader reader = null;

		try
		{
			// Each line reads "<frequency> <time>"; the LinkedHashMap keeps the file's order, and
			// both values stay strings.
			reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu" + core + "/cpufreq/stats/time_in_state"));
			String info;
			// Reading stops at the first line that does not begin with a digit.
			while((info = reader.readLine()) != null && Character.isDigit(info.charAt(0)))
			{
				String[] cpuInfo = info.split(" ");
				timeInState.put(cpuInfo[0], cpuInfo[1]);
			}
		} catch(IOException e) {
			// Do Nothing
		} finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					SystemGlowUtils.logError("SystemGlow.LinuxUtils", "Error closing reader.");
				}
			}
		}

		// After an IOException the map is empty or holds the lines read before the error.
		return timeInState;
	}
}
