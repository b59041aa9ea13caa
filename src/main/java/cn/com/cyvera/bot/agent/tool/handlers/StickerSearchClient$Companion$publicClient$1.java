/*
 * Two okhttp Dns resolvers, picked by $r8$classId. Each asks the system resolver and returns the
 * address list only if it is non-empty and passes a public-address check. Otherwise it throws
 * UnknownHostException, so the connection fails before any socket opens. One bad address rejects
 * the whole lookup, so a host cannot mix public and private records. Variant 0 refuses addresses
 * that InetAddress's category tests flag. Any other value also requires every address to be
 * positively classed as public IPv4 or IPv6.
 */
package cn.com.cyvera.bot.agent.tool.handlers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

public final class StickerSearchClient$Companion$publicClient$1 implements Dns {
    /**
     * Set once by the constructor: 0 picks the first check in lookup, and any other value picks
     * the stricter one.
     */
    public final int $r8$classId;

    public StickerSearchClient$Companion$publicClient$1(int i) {
        this.$r8$classId = i;
    }

    @Override // okhttp3.Dns
    public final List lookup(String str) throws UnknownHostException {
        switch (this.$r8$classId) {
            case 0: {
                // Throws NullPointerException on a null host before any lookup.
                str.getClass();
                List lookup = Dns.SYSTEM.lookup(str);
                // An empty answer is refused rather than returned, so callers never see an empty
                // list.
                if (lookup.isEmpty()) {
                    throw new UnknownHostException("Sticker host must resolve to a public address");
                }
                for (InetAddress address : (List<InetAddress>) lookup) {
                    // Reject local, private, multicast and IPv6 unique local (fc00::/7) addresses
                    if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                            || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                            || address.isMulticastAddress() || (address.getAddress().length == 16
                            && (address.getAddress()[0] & 0xfe) == 252)) {
                        throw new UnknownHostException("Sticker host must resolve to a public address");
                    }
                }
                return lookup;
            }
            default: {
                str.getClass();
                List lookup2 = Dns.SYSTEM.lookup(str);
                if (lookup2.isEmpty()) {
                    throw new UnknownHostException("official image host resolved to a non-public address");
                }
                for (InetAddress address : (List<InetAddress>) lookup2) {
                    // Starts false, so an address that fails a category test, or is neither 4 nor
                    // 16 bytes long, is refused.
                    boolean isPublic = false;
                    if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()
                            && !address.isMulticastAddress()) {
                        byte[] bytes = address.getAddress();
                        if (bytes.length == 4) {
                            int first = bytes[0] & 0xff;
                            int second = bytes[1] & 0xff;
                            // Exclude reserved IPv4 ranges, carrier-grade NAT and benchmarking networks
                            isPublic = first != 0 && first != 10 && first != 127 && first < 224
                                    && (first != 100 || 64 > second || second >= 128) && (first != 169 || second != 254)
                                    && (first != 172 || 16 > second || second >= 32) && (first != 192 || second != 168)
                                    && (first != 198 || 18 > second || second >= 20);
                        } else if (bytes.length == 16) {
                            // Refuses the leading bytes fc and fd (the fc00::/7 block), and every
                            // other IPv6 prefix counts as public.
                            int first = bytes[0] & 0xff;
                            isPublic = first != 252 && first != 253;
                        }
                    }
                    if (!isPublic) {
                        throw new UnknownHostException("official image host resolved to a non-public address");
                    }
                }
                return lookup2;
            }
        }
    }
}
