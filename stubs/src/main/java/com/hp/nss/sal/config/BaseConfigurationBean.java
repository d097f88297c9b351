// Stand-in for the host's API: base of the configuration beans (values, general properties, child beans, persistence).
package com.hp.nss.sal.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Values are named strings; the general properties map String names to String values. Children
 * are matched by unique id when syncing. persist() writes the bean tree as a properties file
 * (class, value.NAME, genprop.NAME, child.N. prefixes) to the file given by setFile or read, else
 * to the one system property sal.config.file names; with neither it writes nothing.
 */
public class BaseConfigurationBean implements ConfigurationBeanI, Cloneable {
	private static long ourLastId;
	private Properties myValues = new Properties();
	private HashMap myGenProps = new HashMap();
	private ArrayList myChildren = new ArrayList();
	private File myFile;

	public BaseConfigurationBean() {
		synchronized (BaseConfigurationBean.class) {
			ourLastId = Math.max(ourLastId + 1, System.currentTimeMillis());
			setValue("UniqueId", Long.valueOf(ourLastId));
		}
	}

	/** Null when unset. */
	public String getValue(String name) {
		return myValues.getProperty(name);
	}

	/** A null value unsets the name. */
	public void setValue(String name, Object value) {
		if (value == null)
			myValues.remove(name);
		else
			myValues.setProperty(name, value.toString());
	}

	protected int getInt(String name, int dflt) {
		String v = getValue(name);
		return v == null ? dflt : Integer.parseInt(v);
	}

	protected boolean getBool(String name, boolean dflt) {
		String v = getValue(name);
		return v == null ? dflt : Boolean.parseBoolean(v);
	}

	public long getUniqueId() {
		return Long.parseLong(getValue("UniqueId"));
	}

	public boolean getDisabledFlag() {
		return getBool("DisabledFlag", false);
	}

	public void setDisabledFlag(boolean disabled) {
		setValue("DisabledFlag", Boolean.valueOf(disabled));
	}

	public Map getGenProps() {
		return myGenProps;
	}

	/** The flag makes no difference here. */
	public synchronized ConfigurationBeanI[] getChildConfigurationBeans(boolean unused) {
		return (ConfigurationBeanI[]) myChildren.toArray(new ConfigurationBeanI[myChildren.size()]);
	}

	public synchronized void addChild(BaseConfigurationBean child) {
		myChildren.add(child);
	}

	protected synchronized void removeChild(Object child) {
		myChildren.remove(child);
	}

	/** A deep copy: values, general properties and children are copied. */
	public synchronized Object clone() {
		BaseConfigurationBean b;
		try {
			b = (BaseConfigurationBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		b.myValues = (Properties) myValues.clone();
		b.myGenProps = new HashMap(myGenProps);
		b.myChildren = new ArrayList();
		for (int i = 0; i < myChildren.size(); i++)
			b.myChildren.add(((BaseConfigurationBean) myChildren.get(i)).clone());
		return b;
	}

	/**
	 * Takes over source's values and general properties. A child with the unique id and class of
	 * one of source's children is synced in place, other source children are added as copies, and
	 * children source lacks are dropped.
	 */
	public void syncTo(BaseConfigurationBean source) {
		BaseConfigurationBean copy = (BaseConfigurationBean) source.clone();
		synchronized (this) {
			myValues = copy.myValues;
			myGenProps.clear();
			myGenProps.putAll(copy.myGenProps);
			ArrayList children = new ArrayList();
			for (int i = 0; i < copy.myChildren.size(); i++) {
				BaseConfigurationBean c = (BaseConfigurationBean) copy.myChildren.get(i);
				for (int j = 0; j < myChildren.size(); j++) {
					BaseConfigurationBean own = (BaseConfigurationBean) myChildren.get(j);
					if (own.getUniqueId() == c.getUniqueId() && own.getClass() == c.getClass()) {
						own.syncTo(c);
						c = own;
						break;
					}
				}
				children.add(c);
			}
			myChildren = children;
		}
	}

	public void setFile(File file) {
		myFile = file;
	}

	public void persist() {
		String name = System.getProperty("sal.config.file");
		File file = myFile != null ? myFile : name != null ? new File(name) : null;
		if (file == null)
			return;
		Properties p = new Properties();
		write(p, "");
		try (FileOutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private synchronized void write(Properties p, String prefix) {
		p.setProperty(prefix + "class", getClass().getName());
		for (Iterator it = myValues.stringPropertyNames().iterator(); it.hasNext();) {
			String k = (String) it.next();
			p.setProperty(prefix + "value." + k, myValues.getProperty(k));
		}
		for (Iterator it = myGenProps.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getValue() != null)
				p.setProperty(prefix + "genprop." + e.getKey(), e.getValue().toString());
		}
		for (int i = 0; i < myChildren.size(); i++)
			((BaseConfigurationBean) myChildren.get(i)).write(p, prefix + "child." + i + ".");
	}

	/** Reads a file that persist() wrote; the bean persists back to it. */
	public static BaseConfigurationBean read(File file) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		BaseConfigurationBean b = read(p, "");
		b.myFile = file;
		return b;
	}

	private static BaseConfigurationBean read(Properties p, String prefix) throws IOException {
		String cls = p.getProperty(prefix + "class");
		BaseConfigurationBean b;
		try {
			b = (BaseConfigurationBean) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("No bean class at " + prefix + "class: " + cls, e);
		}
		for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
			String k = (String) it.next();
			if (k.startsWith(prefix + "value."))
				b.setValue(k.substring(prefix.length() + 6), p.getProperty(k));
			else if (k.startsWith(prefix + "genprop."))
				b.myGenProps.put(k.substring(prefix.length() + 8), p.getProperty(k));
		}
		for (int i = 0; p.containsKey(prefix + "child." + i + ".class"); i++)
			b.myChildren.add(read(p, prefix + "child." + i + "."));
		return b;
	}
}
