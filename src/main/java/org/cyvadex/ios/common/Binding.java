/*
 * Pairs a ServiceState tag with an arbitrary value and renders them as a prefix, then the tag and
 * the value separated by a space. Rendering also bumps the shared ServiceState.renderCount
 * whenever AbstractService.instanceCount is nonzero.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;

public class Binding {

  public static final String prefix = decode("");

  public final ServiceState tag;

  public final Object value;

  public Binding(ServiceState tag, Object value) {
    this.tag = tag;
    this.value = value;
  }

  public final ServiceState getTag() {
    return this.tag;
  }

  @Override
  public final String toString() {
    // renderCount is read before the text is built and written back only when
    // AbstractService.instanceCount is nonzero, so with a zero count a render leaves it unchanged.
    int count = ServiceState.renderCount;
    String result = new StringBuilder(Binding.prefix).append(this.tag).append(" ").append(this.value).toString();
    if (AbstractService.instanceCount != 0) {
      ++count;
      ServiceState.renderCount = count;
    }
    return result;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String encoded) {
    char[] in = encoded.toCharArray();
    for (int i = 0; in.length > i; ++i) {
      char c = in[i];
      in[i] = ((char)(c ^ ((i % 5) == 0 ? 103 : ((i % 5) == 1 ? 76 : ((i % 5) == 2 ? 71 : ((i % 5) == 3 ? 39 : 83))))));
    }
    return new String(in).intern();
  }
}
