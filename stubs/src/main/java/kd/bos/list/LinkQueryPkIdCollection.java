// Stand-in for the host platform: the bills a list opened by a link query shows.
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
}
