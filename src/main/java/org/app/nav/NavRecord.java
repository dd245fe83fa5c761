/*
 * Base for serializable records identified by a key, a sequence, an owner and a revision, with
 * static helpers that turn a record into text and back. serialize writes the record with Java
 * serialization and passes the bytes through the shared Codec; deserialize reverses this,
 * resolving every class through a filter that admits only primitives, arrays of admitted types and
 * classes in the packages of String, NavRecord and TypedRecord. Any other class stops reading with
 * InvalidClassException. equals and hashCode use the same four fields.
 */
package org.app.nav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Objects;

import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.startup.StartupState;
import org.cyvadex.ios.common.util.Codec;

public abstract class NavRecord implements Serializable {

	public static final long serialVersionUID = 1L;

	public TypedRecord key;
	public long sequence;
	public Owner owner;
	public long revision;

	public static Codec encoder = new Codec();
	public static long seed = (long)(Math.random()*10000);

	public static String serialize(final NavRecord entry) throws IOException {
		final boolean foundTrue = NavFlags.active;
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(entry);
		// Closing flushes the object stream, so toByteArray sees the complete serialized form.
		os.close();
		final byte[] input = bos.toByteArray();
		final String encoded = encoder.encode(input);
		final String result = new String(encoded);
		if(foundTrue) {
			StartupState.instanceCount++;
		}
		return result;
	}

	public static NavRecord deserialize(final String encoded) throws IOException, ClassNotFoundException {
		final boolean foundTrue = NavFlags.active;
		final byte[] encodedBytes = encoder.decode(encoded);
		final ByteArrayInputStream bis = new ByteArrayInputStream(encodedBytes);
		final ObjectInputStream os = new ObjectInputStream(bis) {
			@Override
			protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final Class<?> type = super.resolveClass(desc);
				if(!isRecordClass(type)) {
					throw new InvalidClassException(desc.getName(), "class not permitted in a record");
				}
				return type;
			}
		};
		// A class rejected by resolveClass makes readObject throw InvalidClassException, which
		// reaches the caller.
		final Object output = os.readObject();
		if(output instanceof NavRecord) {
			return (NavRecord)output;
		}
		if(StartupState.instanceCount!=0) {
			NavFlags.active = !foundTrue;
		}
		// An admitted object that is not a record, such as a plain String, yields null instead of
		// an exception.
		return null;
	}

	private static boolean isRecordClass(final Class<?> type) {
		// Arrays are unwrapped to their element type, so String[][] is judged as String.
		Class<?> c = type;
		while(c.isArray()) {
			c = c.getComponentType();
		}
		if(c.isPrimitive()) {
			return true;
		}
		// Packages must match exactly: java.lang is admitted, but a subpackage such as
		// java.lang.invoke is not.
		final String pkg = packageOf(c);
		return pkg.equals(packageOf(String.class))
				|| pkg.equals(packageOf(NavRecord.class))
				|| pkg.equals(packageOf(TypedRecord.class));
	}

	private static String packageOf(final Class<?> c) {
		final String name = c.getName();
		final int dot = name.lastIndexOf('.');
		// A class in the default package has no dot and yields an empty package name.
		return dot<0 ? "" : name.substring(0, dot);
	}

	public TypedRecord getKey() {
		return key;
	}

	public long getSequence() {
		return sequence;
	}

	public Owner getOwner() {
		return owner;
	}

	public long getRevision() {
		return revision;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, sequence, owner, revision);
	}

	@Override
	public boolean equals(final Object obj) {
		if(!(obj instanceof NavRecord)) {
			return false;
		}
		final NavRecord other = (NavRecord)obj;
		// Owners are compared by reference, not with equals.
		if(other.getOwner()!=owner) {
			return false;
		}
		if(other.getSequence()!=sequence) {
			return false;
		}
		// A record whose key is null makes this call throw NullPointerException.
		if(!other.getKey().equals(key)) {
			return false;
		}
		if(other.getRevision()!=revision) {
			return false;
		}
		return true;
	}
}
