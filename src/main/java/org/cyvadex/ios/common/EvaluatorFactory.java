package org.cyvadex.ios.common;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EvaluatorFactory
{
	public static final Map<String, Evaluator<?, ?, ?>> cache = new HashMap<String, Evaluator<?, ?, ?>>();

	public static Class<?> unboxType(final Class<?> clazz)
	{
		if (clazz.equals(Float.class)) {
			return float.class;
		}
		if (clazz.equals(Double.class)) {
			return double.class;
		}
		if (clazz.equals(Integer.class)) {
			return int.class;
		}
		if (clazz.equals(Long.class)) {
			return long.class;
		}
		if (clazz.equals(Byte.class)) {
			return byte.class;
		}
		if (clazz.equals(Short.class)) {
			return short.class;
		}
		if (clazz.equals(Boolean.class)) {
			return boolean.class;
		}
		if (clazz.equals(Character.class)) {
			return char.class;
		}

		return clazz;
	}
	
	public static String buildKey(final Class<? extends Evaluator<?, ?, ?>> clazz, final List<String[]> args)
	{
		final StringBuilder bi = new StringBuilder();

		bi.append(clazz.getName()).append("_");

		for (final String[] arg : args) {

			if (arg.length > 1) {
				bi.append("{");

				for (int j = 0; j < arg.length - 1; ++j)
					bi.append(arg[j].toString()).append("_");
			}

			bi.append(arg[arg.length - 1].toString());

			if (arg.length > 1)
				bi.append("}");

			bi.append("_");
		}

		return bi.toString();
	}

	public static Evaluator getOrCreate(
			final Class<? extends Evaluator<?, ?, ?>> clazz, final Object... args)
	{
		if (!Evaluator.class.isAssignableFrom(clazz))
			return null;

		final StringBuilder bi = new StringBuilder();
		bi.append(clazz.getName()).append("_");
		Class<?>[] argTypes = new Class[args.length];
		int j = 0;

		for (final Object arg : args) {
			bi.append(arg.toString()).append("_");
			argTypes[j++] = unboxType(arg.getClass());
		}

		Evaluator<?, ?, ?> key = cache.get(bi.toString());

		if (key == null) {
			try {
				final Constructor<?> constructor = clazz.getConstructor(argTypes);

				if (constructor != null) {
					key = (Evaluator<?, ?, ?>) constructor.newInstance(args);

					if (key != null)
						cache.put(bi.toString(), key);
				}
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ie) {
				return null;
			}
		}

		return key;
	}

	public static Object[] buildArguments(final Constructor<?> constructor, final List<String[]> arguments)
	{
		final Class<?>[] paramTypes = constructor.getParameterTypes();
		final Object results[] = new Object[arguments.size()];
		final int key = 0;
		
		for (int i = 0; i < arguments.size(); ++i) {		

			final Class<?> param = paramTypes[i];
			try {
				if (param.isArray()) {
					// array parameter: each element is built from its string form
					final String[] arg = arguments.get(i);
					Object parameterArray = Array.newInstance(param.getComponentType(), arguments.get(i).length);

					for (int j = 0, n = arg.length; j < n; ++j) {					
						final String value = arguments.get(i)[j];
						final Constructor<?> paramArrayConstructor = boxType(param.getComponentType()).getConstructor(String.class);

						if (paramArrayConstructor != null) {
							final Object toCopy = paramArrayConstructor.newInstance(value);
							Array.set(parameterArray, j, toCopy);
						}
					}

					results[i] = parameterArray;
				} else {
					// single value parameter built from its string form
					final String value = arguments.get(i)[key];	
					final Constructor<?> paramConstructor = boxType(param).getConstructor(String.class);

					if (paramConstructor != null)
						results[i] = paramConstructor.newInstance(value);
				}
			} catch (InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException ie) {
				results[i] = null;
			}
		}

		return results;
	}

	public static Class<?> boxType(final Class<?> arg)
	{
		if (float.class.equals(arg))
			return Float.class;
		else if (double.class.equals(arg))
			return Double.class;
		else if (int.class.equals(arg))
			return Integer.class;
		else if (long.class.equals(arg))
			return Long.class;
		else if (byte.class.equals(arg))
			return Byte.class;
		else if (short.class.equals(arg))
			return Short.class;
		else if (boolean.class.equals(arg))
			return Boolean.class;
		else if (char.class.equals(arg))
			return Character.class;
		else
			return arg;
	}

	public static Constructor<?> findConstructor(final Class<? extends Evaluator<?, ?, ?>> clazz, final List<String[]> config)
	{
		final Constructor<?>[] constructors = clazz.getConstructors();

		Constructor<?> result = null;

		if (constructors != null && constructors.length != 0) {
			for (int j = 0; j < constructors.length; ++j) {
				if (constructors[j].getParameterTypes().length == config.size()) {
					result = constructors[j];
					break;
				}
			}
		}

		return result;
	}
	
	public static Evaluator create(final Class<? extends Evaluator<?, ?, ?>> clazz, final List<String[]> config)
	{
		if (!Evaluator.class.isAssignableFrom(clazz))
			return null;

		final String result = buildKey(clazz, config);

		Evaluator<?, ?, ?> token = cache.get(result.toString());

		if (token == null) {
			try {
				final Constructor<?> constructor = findConstructor(clazz, config);

				if (constructor != null) {
					final Object arguments[] = buildArguments(constructor, config);
					token = (Evaluator<?, ?, ?>) constructor.newInstance(arguments);

					if (token != null)
						cache.put(result, token);
				}
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException ie) {
				return null;
			}
		}

		return token;
	}
}
