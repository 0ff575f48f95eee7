package com.solrelio.wlhostappmultilaser.VehicleData;

import android.net.Uri;
import android.os.Bundle;

import com.solrelio.wlhostlib.WLHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vehicle data from a CSV file: the first row names the attributes (e.g. "speed,latitude,longitude"), each
 * further row is one sample. Numbers are stored as floats and other cells as strings, the types the service and
 * VehicleDataPlugin read. Names are lowercased, as the service looks them up.
 */
public class CSVFileVehicleDataParser
{
	private List<VehicleDataInfo> m_parsedData;
	private String m_errorMessage;
	private Throwable m_throwable;

	public boolean parseFile(Uri uri)
	{
		m_parsedData = null;
		m_errorMessage = null;
		m_throwable = null;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				WLHost.getInstance().getApplication().getContentResolver().openInputStream(uri), StandardCharsets.UTF_8)))
		{
			List<VehicleDataInfo> data = new ArrayList<VehicleDataInfo>();
			String line = reader.readLine();
			String[] names = line != null ? line.split(",", -1) : new String[0];
			int lineNumber = 1;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				if (line.trim().isEmpty())
					continue;

				String[] cells = line.split(",", -1);
				if (cells.length != names.length)
				{
					m_errorMessage = "Line " + lineNumber + " has " + cells.length + " values, the header names " + names.length;
					return false;
				}

				Bundle sample = new Bundle();
				for (int i = 0; i < names.length; i++)
				{
					String name = names[i].trim().toLowerCase(Locale.US);
					String cell = cells[i].trim();
					try
					{
						sample.putFloat(name, Float.parseFloat(cell));
					}
					catch (NumberFormatException e)
					{
						sample.putString(name, cell);
					}
				}
				data.add(new VehicleDataInfo(sample));
			}
			m_parsedData = data;
			return true;
		}
		catch (Exception e)
		{
			m_errorMessage = "Cannot read " + uri;
			m_throwable = e;
			return false;
		}
	}

	public List<VehicleDataInfo> getParsedData()
	{
		return m_parsedData;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public Throwable getThrowable()
	{
		return m_throwable;
	}
}
