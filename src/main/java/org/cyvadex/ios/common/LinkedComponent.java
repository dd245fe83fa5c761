package org.cyvadex.ios.common;

import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.ManagedComponentList;

public abstract class LinkedComponent extends ManagedComponentList implements Observer2
{
	public static final Logger log;

	public String name;
	public String description;

	public LinkedComponent(final String name, final String description)
	{
		super();
		final boolean flag = NamedComponent.namedInstanceCount != 0;
		this.name = strings[1];
		this.description = strings[0];
		components = new LinkedList<>();
		this.name = name;
		this.description = description;

		if (flag)
			AbstractService.instanceCount++;
	}

	public static final String[] strings;

	static {
		String[] strings_ = new String[2];
		int strings_size = 0;
		String key = "";
		int key_length = -1;

		while (true) {
			char value_word[] = key.toCharArray();
			int value_length = value_word.length;

			for (int i = 0; value_length > i; ++i) {
				char value_letter = value_word[i];

				switch (i % 5) {
				case 0:
					value_letter ^= 60;
					break;
				case 1:
					value_letter ^= 77;
					break;
				case 2:
					value_letter ^= 18;
					break;
				case 3:
					value_letter ^= 67;
					break;
				default:
					value_letter ^= 126;
					break;
				}

				value_word[i] = value_letter;
			}

			String value = new String(value_word).intern();

			if (key_length == 0) {
				strings_[strings_size] = value;
				break;
			} else {
				strings_[strings_size] = value;

				strings_size++;
				key = "";
				key_length = 0;
			}
		}
		strings = strings_;
		log = Logger.getLogger(LinkedComponent.class);
	}
}
