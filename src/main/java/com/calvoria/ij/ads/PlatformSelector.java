/*
 * Chooses an ad platform for a named ad position from a JSON configuration, in two ways. The
 * constructor parses the array into one AdConfigMap per numeric position type, and every lookup
 * then goes position type, then position name, then slot key. The pick methods take up to three
 * entries at slot keys 1, 2 and 4, with fallback position types, and turn their proportions into a
 * weighted table that a caller-supplied seed indexes, defaulting to platform 1. The next-platform
 * methods build a rotation order for each position on first use, cache it, and return the platform
 * that follows the current one, wrapping around, or -1. Each ad kind has its own weight table and
 * order cache, so the kinds do not disturb one another.
 */
package com.calvoria.ij.ads;

import com.calvoria.ij.h.util.NSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance holds the parsed configuration plus mutable caches, so rotation orders built by one
 * instance last for that instance's lifetime.
 */
public final class PlatformSelector {
	/**
	 * Keyed by the PositionType value from the JSON; it only holds types whose parsed data had at
	 * least one config group.
	 */
	private Map<Integer, AdConfigMap> positionData;
	/**
	 * Each table maps a 1-based slot number to a platform and belongs to exactly one pick method,
	 * which clears and refills it on every call, so it only reflects the most recent pick.
	 */
	private Map<Integer, Integer> bannerWeights, interstitialWeights, rewardWeights, rewardNativeWeights, splashWeights, nativeCustomWeights;
	/**
	 * Each map goes from position name to its rotation order; an order is built on the first
	 * request for that position and is not rebuilt afterwards, even if the order turned out empty.
	 */
	private Map<String, List<Integer>> interstitialOrders, rewardOrders, rewardNativeOrders, splashOrders, nativeCustomOrders;

	/**
	 * A null array throws NullPointerException on length(). Array items that are not objects, lack
	 * either key, or parse to no groups are skipped without error.
	 */
	public PlatformSelector(JSONArray jsonarray) {
		this.positionData = new HashMap<>();
		this.bannerWeights = new HashMap<>();
		this.interstitialWeights = new HashMap<>();
		this.rewardWeights = new HashMap<>();
		this.rewardNativeWeights = new HashMap<>();
		this.splashWeights = new HashMap<>();
		this.nativeCustomWeights = new HashMap<>();
		this.interstitialOrders = new HashMap<>();
		this.rewardOrders = new HashMap<>();
		this.rewardNativeOrders = new HashMap<>();
		this.splashOrders = new HashMap<>();
		this.nativeCustomOrders = new HashMap<>();
		if (jsonarray.length() > 0) {
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject jsonobject = jsonarray.optJSONObject(i);
				if (jsonobject != null && jsonobject.has("PositionType") && jsonobject.has("Data")) {
					// optInt yields -1 when the value is missing or not numeric, so an explicit
					// PositionType of -1 is skipped the same way.
					int positionType = jsonobject.optInt("PositionType", -1);
					JSONObject data = jsonobject.optJSONObject("Data");
					if (positionType != -1 && data != null) {
						AdConfigMap inst = new AdConfigMap(data);
						// A duplicate PositionType replaces the earlier entry, because put
						// overwrites by key.
						if (!inst.configGroups.isEmpty()) {
							this.positionData.put(positionType, inst);
						}
					}
				}
			}
		}
	}

	// Picks an index at random, weighted by the given values.
	private static int pickWeightedIndex(int[] weights) {
		int length = weights.length;
		int total = 0;
		// Column 0 holds the index and column 1 the running total; weights {2, 3, 5} give totals
		// 2, 5, 10.
		int[][] tab = new int[length][2];
		for (int i = 0; i < weights.length; i++) {
			total += weights[i];
			tab[i][0] = i;
			tab[i][1] = total;
		}
		// randomVal lies in 1..total, and the first index whose running total reaches it wins;
		// with totals 2, 5, 10 a value of 4 selects index 1. Random.nextInt throws
		// IllegalArgumentException unless total is positive, so at least one weight must be above
		// zero.
		int randomVal = new Random().nextInt(total) + 1;
		for (int i = 0; i < tab.length; i++) {
			if (randomVal <= tab[i][1])
				return tab[i][0];
		}
		// With non-negative weights the last running total equals total, so the loop returns
		// before reaching this line.
		return tab[0][0];
	}

	/**
	 * Returns one config chosen at random in proportion to its proportion field, or null for a
	 * null or empty list.
	 */
	private static AdConfig pickWeightedEntry(List<AdConfig> configList) {
		if (configList == null)
			return null;
		int[] weights = new int[configList.size()];
		for (int i = 0; i < configList.size(); i++) {
			// A non-positive proportion leaves the weight at 0; its running total then equals the
			// previous one, so randomVal (at least 1) never stops on it and that entry cannot be
			// chosen.
			if (((AdConfig)configList.get(i)).proportion > 0)
				weights[i] = ((AdConfig)configList.get(i)).proportion;
		}
		// The array has one slot per list element, so this only holds for an empty list.
		if (weights.length == 0)
			return null;
		int length = weights.length;
		int total = 0;
		int[][] tab = new int[length][2];
		for (int j = 0; j < weights.length; j++) {
			total += weights[j];
			tab[j][0] = j;
			tab[j][1] = total;
		}
		// If every proportion is zero or below, total is 0 and nextInt throws
		// IllegalArgumentException.
		int randomVal = new Random().nextInt(total) + 1;
		int k = 0;
		int idx = 0;
		while (true) {
			if (k < tab.length) {
				if (randomVal <= tab[k][1]) {
					idx = tab[k][0];
					break;
				}
				k++;
				continue;
			}
			idx = tab[0][0];
			break;
		}
		return (AdConfig)configList.get(idx);
	}

	private AdConfigMap getPositionData(int positionType) {
		return this.positionData.get(Integer.valueOf(positionType));
	}

	/**
	 * Builds the interstitial rotation order for a position. Type 12 supplies indexes 0 to 2; an
	 * empty index 1 or 2 is filled with the first type 7 platform not yet in the order. Without a
	 * type 12 group, type 7 indexes 0 to 2 are taken as they are. Example: type 12 gives platform
	 * 3 at index 0, nothing at 1 and 4 at 2; type 7 lists 3 then 2; index 1 takes 2, since 3 is
	 * present, giving [3, 2, 4].
	 */
	private List<Integer> buildFullOrder(String position) {
		List<Integer> order = new ArrayList<Integer>();
		AdConfigGroup mixedGroup = getPlatformGroup(12, position);
		if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
			AdConfig slot0 = mixedGroup.getConfigAt(0);
			if (slot0 != null) {
				order.add(Integer.valueOf(slot0.adPlatform));
			}
			AdConfig slot1 = mixedGroup.getConfigAt(1);
			if (slot1 != null) {
				order.add(Integer.valueOf(slot1.adPlatform));
			} else {
				// Only one platform is added per gap: the break stops the scan at the first type 7
				// config whose platform is not already in the order.
				AdConfigGroup staticGroup = getPlatformGroup(7, position);
				if (staticGroup != null && !staticGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = staticGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							// it.next() unboxes the Integer, so this compares platform numbers,
							// not object identity.
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
			AdConfig slot2 = mixedGroup.getConfigAt(2);
			if (slot2 != null) {
				order.add(Integer.valueOf(slot2.adPlatform));
			} else {
				AdConfigGroup staticGroup = getPlatformGroup(7, position);
				if (staticGroup != null && !staticGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = staticGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
		} else {
			// No duplicate check on this path, so the order can repeat a platform if type 7 lists
			// one twice.
			AdConfigGroup staticGroup = getPlatformGroup(7, position);
			if (staticGroup != null && !staticGroup.configMap.isEmpty()) {
				AdConfig cfg;
				if ((cfg = staticGroup.getConfigAt(0)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = staticGroup.getConfigAt(1)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = staticGroup.getConfigAt(2)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
			}
		}
		// Platform 1 is kept in every interstitial order; when absent, the slot 1 entry of type
		// 11, else of type 1, is appended at the end, using whatever platform that entry holds.
		boolean hasGdt = false;
		for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
			if (it.next() == 1) {
				hasGdt = true;
				break;
			}
		}
		if (!hasGdt) {
			AdConfig gdtCfg = getPlatformEntry(11, position, 1);
			if (gdtCfg != null) {
				order.add(Integer.valueOf(gdtCfg.adPlatform));
			} else {
				gdtCfg = getPlatformEntry(1, position, 1);
				if (gdtCfg != null) {
					order.add(Integer.valueOf(gdtCfg.adPlatform));
				}
			}
		}
		return order;
	}

	/**
	 * Returns the appId of the entry, or an empty string when the type, position or slot is not
	 * configured.
	 */
	private String getPlatformString(int adType, String position, int slot) {
		AdConfig cfg;
		if ((cfg = getPlatformEntry(adType, position, slot)) != null)
			return cfg.appId;
		else
			return "";
	}

	/**
	 * Collects the type 8 platforms at indexes 0 to 2, skipping empty indexes, with no fallback
	 * type.
	 */
	private List<Integer> buildBannerOrder(String position) {
		List<Integer> out = new ArrayList<Integer>();
		AdConfigGroup grp = getPlatformGroup(8, position);
		if (grp != null && !grp.configMap.isEmpty()) {
			for (int i = 0; i < 3; i++) {
				AdConfig indexed;
				if ((indexed = grp.getConfigAt(i)) != null) {
					out.add(Integer.valueOf(indexed.adPlatform));
				}
			}
		}
		return out;
	}

	/**
	 * Like getPlatformString, but reads the entry's positionCode.
	 */
	private String getPlatformAltString(int adType, String position, int slot) {
		AdConfig cfg;
		if ((cfg = getPlatformEntry(adType, position, slot)) != null)
			return cfg.positionCode;
		else
			return "";
	}

	/**
	 * Same gap-filling scheme as buildFullOrder, with type 8 as the primary group and type 4 as
	 * the fallback, and without appending platform 1.
	 */
	private List<Integer> buildRewardNativeOrder(String position) {
		List<Integer> order = new ArrayList<Integer>();
		AdConfigGroup gdtGroup = getPlatformGroup(8, position);
		if (gdtGroup != null && !gdtGroup.configMap.isEmpty()) {
			AdConfig slot0 = gdtGroup.getConfigAt(0);
			if (slot0 != null) {
				order.add(Integer.valueOf(slot0.adPlatform));
			}
			AdConfig slot1 = gdtGroup.getConfigAt(1);
			if (slot1 != null) {
				order.add(Integer.valueOf(slot1.adPlatform));
			} else {
				// Takes the first type 4 platform at indexes 0 to 2 that the order does not yet
				// contain, and only one.
				AdConfigGroup mixedGroup = getPlatformGroup(4, position);
				if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = mixedGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
			// The fallback scan runs again here, so index 2 can take a later type 4 platform than
			// the one index 1 took.
			AdConfig slot2 = gdtGroup.getConfigAt(2);
			if (slot2 != null) {
				order.add(Integer.valueOf(slot2.adPlatform));
			} else {
				AdConfigGroup mixedGroup = getPlatformGroup(4, position);
				if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = mixedGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
		} else {
			// Without a type 8 group, type 4 indexes 0 to 2 are copied in order, duplicates
			// included.
			AdConfigGroup mixedGroup = getPlatformGroup(4, position);
			if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
				AdConfig cfg;
				if ((cfg = mixedGroup.getConfigAt(0)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = mixedGroup.getConfigAt(1)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = mixedGroup.getConfigAt(2)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
			}
		}
		return order;
	}

	/**
	 * Same gap-filling scheme as buildRewardNativeOrder, with type 9 as the primary group and type
	 * 2 as the fallback.
	 */
	private List<Integer> buildSplashOrder(String position) {
		List<Integer> order = new ArrayList<Integer>();
		AdConfigGroup gdtGroup = getPlatformGroup(9, position);
		if (gdtGroup != null && !gdtGroup.configMap.isEmpty()) {
			AdConfig slot0 = gdtGroup.getConfigAt(0);
			if (slot0 != null) {
				order.add(Integer.valueOf(slot0.adPlatform));
			}
			AdConfig slot1 = gdtGroup.getConfigAt(1);
			if (slot1 != null) {
				order.add(Integer.valueOf(slot1.adPlatform));
			} else {
				// Only one type 2 platform fills the missing index 1: the first that is not
				// already in the order.
				AdConfigGroup mixedGroup = getPlatformGroup(2, position);
				if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = mixedGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
			AdConfig slot2 = gdtGroup.getConfigAt(2);
			if (slot2 != null) {
				order.add(Integer.valueOf(slot2.adPlatform));
			} else {
				// Index 2 is filled the same way, so it gets a different platform from the one
				// index 1 took when type 2 has at least two distinct ones.
				AdConfigGroup mixedGroup = getPlatformGroup(2, position);
				if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
					for (int i = 0; i < 3; i++) {
						AdConfig cfg = mixedGroup.getConfigAt(i);
						if (cfg != null) {
							boolean alreadyAdded = false;
							for (Iterator<Integer> it = order.iterator(); it.hasNext();) {
								if (it.next() == cfg.adPlatform) {
									alreadyAdded = true;
									break;
								}
							}
							if (!alreadyAdded) {
								order.add(Integer.valueOf(cfg.adPlatform));
								break;
							}
						}
					}
				}
			}
		} else {
			// With no type 9 group, type 2 indexes 0 to 2 are used as they stand.
			AdConfigGroup mixedGroup = getPlatformGroup(2, position);
			if (mixedGroup != null && !mixedGroup.configMap.isEmpty()) {
				AdConfig cfg;
				if ((cfg = mixedGroup.getConfigAt(0)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = mixedGroup.getConfigAt(1)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
				if ((cfg = mixedGroup.getConfigAt(2)) != null) {
					order.add(Integer.valueOf(cfg.adPlatform));
				}
			}
		}
		return order;
	}

	/**
	 * Collects the type 5 platforms at indexes 0 to 2, skipping empty indexes.
	 */
	private List<Integer> buildNativeCustomOrder(String position) {
		List<Integer> order = new ArrayList<Integer>();
		AdConfigGroup grp = getPlatformGroup(5, position);
		if (grp != null && !grp.configMap.isEmpty()) {
			for (int i = 0; i < 3; i++) {
				AdConfig indexed;
				if ((indexed = grp.getConfigAt(i)) != null) {
					order.add(Integer.valueOf(indexed.adPlatform));
				}
			}
		}
		return order;
	}

	/**
	 * Returns the config that the group's configMap iterator yields first, or null when the type,
	 * position or group is missing or empty; which entry comes first depends on the map
	 * implementation behind configMap.
	 */
	private AdConfig getFirstPlatform(int adType, String position) {
		AdConfigMap posData;
		AdConfig result = null;
		if ((posData = getPositionData(adType)) != null) {
			AdConfigGroup grp = posData.getGroup(position);
			if (grp != null && !grp.configMap.isEmpty()) {
				result = ((AdConfig)((Map.Entry<Integer,AdConfig>)grp.configMap.entrySet().iterator().next()).getValue());
			}
		}
		return result;
	}

	/**
	 * A round-robin step. It finds currentAdPlatform in the cached order and returns the next
	 * platform, wrapping from the last to the first. Example: with order [3, 2, 4], current 2
	 * gives 4, current 4 gives 3, and current 9 or an empty order gives -1. If a platform appears
	 * twice, its first occurrence decides.
	 */
	public final synchronized int getNextInterstitialPlatform(String position, int currentAdPlatform) {
		if (this.interstitialOrders.size() == 0 || !this.interstitialOrders.containsKey(position))
			this.interstitialOrders.put(position, buildFullOrder(position));
		List<Integer> order = (List<Integer>)this.interstitialOrders.get(position);
		NSLog.d("ad", "interstital platform orders:" + order);
		if (order != null && order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				if (((Integer)order.get(i)).intValue() == currentAdPlatform) {
					int nextIdx = i + 1;
					if (nextIdx == order.size())
						return ((Integer)order.get(0)).intValue();
					else
						return ((Integer)order.get(nextIdx)).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * platformSlot is a key in the group's configMap, not a list index; the pick methods look up
	 * keys 1, 2 and 4. Returns null when any level of the lookup is missing.
	 */
	public final AdConfig getPlatformEntry(int positionType, String position, int platformSlot) {
		AdConfigMap posData;
		if ((posData = getPositionData(positionType)) != null) {
			AdConfigGroup grp = posData.getGroup(position);
			if (grp != null)
				return grp.configMap.get(platformSlot);
		}
		return null;
	}

	/**
	 * Returns null when the position type was not kept by the constructor or the position has no
	 * group.
	 */
	public final AdConfigGroup getPlatformGroup(int positionType, String position) {
		AdConfigMap posData;
		if ((posData = getPositionData(positionType)) != null)
			return posData.getGroup(position);
		return null;
	}

	/**
	 * True when no array item survived the constructor's checks, so every lookup returns null.
	 */
	public final boolean hasNoPositions() {
		return this.positionData.isEmpty();
	}

	/**
	 * Chooses a banner platform deterministically from seed. Slot keys 1, 2 and 4 each take the
	 * type 10 entry, else the type 0 entry, and their proportions form the weight table. Returns 1
	 * when nothing is configured or the computed slot is not in the table.
	 */
	public final synchronized int pickBannerPlatform(int seed, String position) {
		int platform = 1;
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		AdConfig entry = getPlatformEntry(10, position, 1);
		if (entry == null) {
			entry = getPlatformEntry(0, position, 1);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(10, position, 2);
		if (entry == null) {
			entry = getPlatformEntry(0, position, 2);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(10, position, 4);
		if (entry == null) {
			entry = getPlatformEntry(0, position, 4);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "banner未找到任何平台,返回默认GDT", new Exception(""));
			platform = 1;
		} else {
			int totalWeight = w0 + w1 + w2;
			// A negative seed gives a negative slot. No key matches it, so the default 1 is
			// returned.
			int slot = seed % totalWeight;
			// A remainder of 0 maps to the last slot, which keeps slot in 1..totalWeight. Example:
			// a total of 10 with seed 20 gives slot 10, while seed 17 gives slot 7.
			if (slot == 0) {
				slot = totalWeight;
			}
			// The table is one map for all banner positions, so it is cleared and rebuilt from
			// this position's weights on every pick.
			this.bannerWeights.clear();
			if (candidates.size() == 0) {
				return 1;
			}
			// Candidates are ordered by orderIndex ascending, so lower orderIndex values take the
			// lower slot numbers.
			Collections.sort(candidates, new Comparator<AdConfig>() {
				public final int compare(AdConfig o1, AdConfig o2) {
					return o1.orderIndex >= o2.orderIndex ? 1 : -1;
				}
			});
			// Each unit of weight maps one 1-based slot to its platform.
			for (int i = 0; i < candidates.size(); i++) {
				AdConfig c = (AdConfig)candidates.get(i);
				if (c != null && c.proportion > 0) {
					// Numbering continues from the current table size, so proportions 2, 3 and 5
					// fill slots 1-2, 3-5 and 6-10; with slot 7 the third candidate's platform is
					// returned.
					int baseSize = this.bannerWeights.size();
					for (int j = 1; j <= c.proportion; j++) {
						this.bannerWeights.put(Integer.valueOf(baseSize + j), Integer.valueOf(c.adPlatform));
					}
				}
			}
			NSLog.d("ad", "banner platform weight:" + this.bannerWeights);
			// The table size is the sum of the positive proportions; a slot beyond that is not
			// found, and the default 1 is kept.
			if (!this.bannerWeights.isEmpty() && this.bannerWeights.containsKey(Integer.valueOf(slot))) {
				platform = (this.bannerWeights.get(Integer.valueOf(slot))).intValue();
			}
		}
		return platform;
	}

	/**
	 * Round-robin over the type 8 platforms at indexes 0 to 2, built once per position, with the
	 * same wrap-around and -1 rules as getNextInterstitialPlatform.
	 */
	public final synchronized int getNextRewardPlatform(String position, int currentAdPlatform) {
		if (this.rewardOrders.size() == 0 || !this.rewardOrders.containsKey(position)) {
			List<Integer> order = new ArrayList<Integer>();
			AdConfigGroup grp = getPlatformGroup(8, position);
			if (grp != null && !grp.configMap.isEmpty()) {
				for (int i = 0; i < 3; i++) {
					AdConfig cfg;
					if ((cfg = grp.getConfigAt(i)) != null) {
						order.add(Integer.valueOf(cfg.adPlatform));
					}
				}
			}
			this.rewardOrders.put(position, order);
		}
		List<Integer> order = (List<Integer>)this.rewardOrders.get(position);
		NSLog.d("ad", "reward platform orders:" + order);
		if (order != null && order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				if (((Integer)order.get(i)).intValue() == currentAdPlatform) {
					int nextIdx = i + 1;
					if (nextIdx == order.size())
						return ((Integer)order.get(0)).intValue();
					else
						return ((Integer)order.get(nextIdx)).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Same weighting as the banner pick, with other fallbacks. Slot 1 tries types 12, 11, 7, then
	 * 1. Slots 2 and 4 try 12, then 7. The table is shared by all positions and rebuilt on every
	 * pick.
	 */
	public final synchronized int pickInterstitialPlatform(int seed, String position) {
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		// Slot key 1 falls through four types in turn; the first non-null entry is used even if
		// its proportion is 0.
		AdConfig entry = getPlatformEntry(12, position, 1);
		if (entry == null) {
			entry = getPlatformEntry(11, position, 1);
			if (entry == null) {
				entry = getPlatformEntry(7, position, 1);
				if (entry == null) {
					entry = getPlatformEntry(1, position, 1);
				}
			}
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(12, position, 2);
		if (entry == null) {
			entry = getPlatformEntry(7, position, 2);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(12, position, 4);
		if (entry == null) {
			entry = getPlatformEntry(7, position, 4);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "插屏未找到任何平台,返回默认GDT", new Exception(""));
			return 1;
		} else {
			int totalWeight = w0 + w1 + w2;
			// A remainder of 0 becomes the last slot, so a seed that is a multiple of the total
			// picks the candidate with the highest orderIndex.
			int slot = seed % totalWeight;
			if (slot == 0) {
				slot = totalWeight;
			}
			this.interstitialWeights.clear();
			if (candidates.size() == 0) {
				return 1;
			}
			Collections.sort(candidates, new Comparator<AdConfig>() {
				public final int compare(AdConfig o1, AdConfig o2) {
					return o1.orderIndex >= o2.orderIndex ? 1 : -1;
				}
			});
			// Each positive-proportion candidate takes a block of consecutive slots, numbered on
			// from the blocks already placed.
			for (int i = 0; i < candidates.size(); i++) {
				AdConfig c = (AdConfig)candidates.get(i);
				if (c != null && c.proportion > 0) {
					int baseSize = this.interstitialWeights.size();
					for (int j = 1; j <= c.proportion; j++) {
						this.interstitialWeights.put(Integer.valueOf(j + baseSize), Integer.valueOf(c.adPlatform));
					}
				}
			}
			NSLog.d("ad", "interstitial platform weight:" + this.interstitialWeights);
			if (!this.interstitialWeights.isEmpty() && this.interstitialWeights.containsKey(Integer.valueOf(slot))) {
				return ((Integer)this.interstitialWeights.get(Integer.valueOf(slot))).intValue();
			}
			// Reached when the slot was not filled, for example when a negative seed makes it
			// negative.
			return 1;
		}
	}

	/**
	 * Round-robin over the order from buildRewardNativeOrder, cached per position; -1 when
	 * currentAdPlatform is not in it.
	 */
	public final synchronized int getNextRewardNativePlatform(String position, int currentAdPlatform) {
		if (this.rewardNativeOrders.size() == 0 || !this.rewardNativeOrders.containsKey(position))
			this.rewardNativeOrders.put(position, buildRewardNativeOrder(position));
		List<Integer> order = (List<Integer>)this.rewardNativeOrders.get(position);
		NSLog.d("ad", "rewardnative platform orders:" + order);
		if (order != null && order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				if (((Integer)order.get(i)).intValue() == currentAdPlatform) {
					int nextIdx = i + 1;
					if (nextIdx == order.size())
						return ((Integer)order.get(0)).intValue();
					else
						return ((Integer)order.get(nextIdx)).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Weighted pick for type 8 only, with no fallback type; slot keys 1, 2 and 4 form the weights.
	 * Not synchronized, unlike the banner, interstitial and splash picks, although it also clears
	 * and refills its own table.
	 */
	public final int pickRewardPlatform(int seed, String position) {
		int platform = 1;
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		AdConfig entry = getPlatformEntry(8, position, 1);
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(8, position, 2);
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(8, position, 4);
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		// All weights zero: the error is logged and platform keeps its initial value of 1.
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "激励未找到任何平台,返回默认GDT", new Exception(""));
		} else {
			int totalWeight = w0 + w1 + w2;
			// Same slot rule as the other picks: seed 7 over a total of 4 gives slot 3, and seed 8
			// gives slot 4.
			int slot = seed % totalWeight;
			if (slot == 0) {
				slot = totalWeight;
			}
			this.rewardWeights.clear();
			if (candidates.size() != 0) {
				Collections.sort(candidates, new Comparator<AdConfig>() {
					public final int compare(AdConfig o1, AdConfig o2) {
						return o1.orderIndex >= o2.orderIndex ? 1 : -1;
					}
				});
				for (int i = 0; i < candidates.size(); i++) {
					AdConfig c = (AdConfig)candidates.get(i);
					if (c != null && c.proportion > 0) {
						int baseSize = this.rewardWeights.size();
						// Proportions 1 and 3 map slot 1 to the first candidate after sorting and
						// slots 2 to 4 to the second.
						for (int j = 1; j <= c.proportion; j++) {
							this.rewardWeights.put(Integer.valueOf(baseSize + j), Integer.valueOf(c.adPlatform));
						}
					}
				}
				NSLog.d("ad", "reward platform weight:" + this.rewardWeights);
				if (!this.rewardWeights.isEmpty() && this.rewardWeights.containsKey(Integer.valueOf(slot))) {
					platform = (this.rewardWeights.get(Integer.valueOf(slot))).intValue();
				}
			}
		}
		return platform;
	}

	/**
	 * Round-robin over the order from buildSplashOrder, cached per position; the platform after
	 * the last one is the first.
	 */
	public final synchronized int getNextSplashPlatform(String position, int currentAdPlatform) {
		if (this.splashOrders.size() == 0 || !this.splashOrders.containsKey(position))
			this.splashOrders.put(position, buildSplashOrder(position));
		List<Integer> order = (List<Integer>)this.splashOrders.get(position);
		NSLog.d("ad", "splash platform orders:" + order);
		if (order != null && order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				if (((Integer)order.get(i)).intValue() == currentAdPlatform) {
					int nextIdx = i + 1;
					if (nextIdx == order.size())
						return ((Integer)order.get(0)).intValue();
					else
						return ((Integer)order.get(nextIdx)).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Weighted pick in which slot keys 1, 2 and 4 each use type 8, falling back to type 4; returns
	 * 1 when no weight is set or the slot is not found.
	 */
	public final int pickRewardNativePlatform(int seed, String position) {
		int platform = 1;
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		AdConfig entry = getPlatformEntry(8, position, 1);
		if (entry == null) {
			entry = getPlatformEntry(4, position, 1);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(8, position, 2);
		if (entry == null) {
			entry = getPlatformEntry(4, position, 2);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(8, position, 4);
		if (entry == null) {
			entry = getPlatformEntry(4, position, 4);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "预加载激励未找到任何平台,返回默认GDT", new Exception(""));
		} else {
			int totalWeight = w0 + w1 + w2;
			// Example: weights 3 and 2 give a total of 5; seed 12 leaves 2, which falls in the
			// first candidate's slots 1 to 3.
			int slot = seed % totalWeight;
			if (slot == 0) {
				slot = totalWeight;
			}
			this.rewardNativeWeights.clear();
			if (candidates.size() != 0) {
				Collections.sort(candidates, new Comparator<AdConfig>() {
					public final int compare(AdConfig o1, AdConfig o2) {
						return o1.orderIndex >= o2.orderIndex ? 1 : -1;
					}
				});
				for (int i = 0; i < candidates.size(); i++) {
					AdConfig c = (AdConfig)candidates.get(i);
					if (c != null && c.proportion > 0) {
						// Slots continue from the table's current size, so each candidate's block
						// starts right after the previous one.
						int baseSize = this.rewardNativeWeights.size();
						for (int j = 1; j <= c.proportion; j++) {
							this.rewardNativeWeights.put(Integer.valueOf(baseSize + j), Integer.valueOf(c.adPlatform));
						}
					}
				}
				NSLog.d("ad", "rewardnative platform weight:" + this.rewardNativeWeights);
				if (!this.rewardNativeWeights.isEmpty() && this.rewardNativeWeights.containsKey(Integer.valueOf(slot))) {
					platform = (this.rewardNativeWeights.get(Integer.valueOf(slot))).intValue();
				}
			}
		}
		return platform;
	}

	/**
	 * Round-robin over the type 5 platforms at indexes 0 to 2, built inline and cached per
	 * position.
	 */
	public final synchronized int getNextNativeCustomPlatform(String position, int currentAdPlatform) {
		if (this.nativeCustomOrders.size() == 0 || !this.nativeCustomOrders.containsKey(position)) {
			List<Integer> order = new ArrayList<Integer>();
			AdConfigGroup grp = getPlatformGroup(5, position);
			if (grp != null && !grp.configMap.isEmpty()) {
				for (int i = 0; i < 3; i++) {
					AdConfig cfg;
					if ((cfg = grp.getConfigAt(i)) != null) {
						order.add(Integer.valueOf(cfg.adPlatform));
					}
				}
			}
			this.nativeCustomOrders.put(position, order);
		}
		List<Integer> order = (List<Integer>)this.nativeCustomOrders.get(position);
		NSLog.d("ad", "native custom platform orders:" + order);
		if (order != null && order.size() > 0) {
			for (int i = 0; i < order.size(); i++) {
				if (((Integer)order.get(i)).intValue() == currentAdPlatform) {
					int nextIdx = i + 1;
					if (nextIdx == order.size())
						return ((Integer)order.get(0)).intValue();
					else
						return ((Integer)order.get(nextIdx)).intValue();
				}
			}
		}
		return -1;
	}

	/**
	 * Weighted pick in which slot keys 1, 2 and 4 each use type 9, falling back to type 2; returns
	 * 1 as soon as all three weights are zero.
	 */
	public final synchronized int pickSplashPlatform(int seed, String position) {
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		AdConfig entry = getPlatformEntry(9, position, 1);
		if (entry == null) {
			entry = getPlatformEntry(2, position, 1);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(9, position, 2);
		if (entry == null) {
			entry = getPlatformEntry(2, position, 2);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(9, position, 4);
		if (entry == null) {
			entry = getPlatformEntry(2, position, 4);
		}
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "开屏未找到任何平台,返回默认GDT", new Exception(""));
			return 1;
		} else {
			int totalWeight = w0 + w1 + w2;
			// Example: weights 5, 0 and 5 give a total of 10; seed 23 leaves 3, which lands in the
			// first sorted candidate's slots 1 to 5.
			int slot = seed % totalWeight;
			if (slot == 0) {
				slot = totalWeight;
			}
			this.splashWeights.clear();
			if (candidates.size() == 0) {
				return 1;
			}
			Collections.sort(candidates, new Comparator<AdConfig>() {
				public final int compare(AdConfig o1, AdConfig o2) {
					return o1.orderIndex >= o2.orderIndex ? 1 : -1;
				}
			});
			for (int i = 0; i < candidates.size(); i++) {
				AdConfig c = (AdConfig)candidates.get(i);
				// A candidate with proportion 0 adds no slots, so it can never be returned even
				// though it is in the list.
				if (c != null && c.proportion > 0) {
					int baseSize = this.splashWeights.size();
					for (int j = 1; j <= c.proportion; j++) {
						this.splashWeights.put(Integer.valueOf(baseSize + j), Integer.valueOf(c.adPlatform));
					}
				}
			}
			NSLog.d("ad", "splash platform weight:" + this.splashWeights);
			if (!this.splashWeights.isEmpty() && this.splashWeights.containsKey(Integer.valueOf(slot))) {
				return ((Integer)this.splashWeights.get(Integer.valueOf(slot))).intValue();
			}
			return 1;
		}
	}

	/**
	 * Weighted pick for type 5 only, with no fallback type; like pickRewardPlatform it is not
	 * synchronized and defaults to platform 1.
	 */
	public final int pickNativeCustomPlatform(int seed, String position) {
		int platform = 1;
		List<AdConfig> candidates = new ArrayList<AdConfig>();
		AdConfig entry = getPlatformEntry(5, position, 1);
		if (entry != null) {
			candidates.add(entry);
		}
		int w0 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(5, position, 2);
		if (entry != null) {
			candidates.add(entry);
		}
		int w1 = entry == null ? 0 : entry.proportion;
		entry = getPlatformEntry(5, position, 4);
		if (entry != null) {
			candidates.add(entry);
		}
		int w2 = entry == null ? 0 : entry.proportion;
		if (w0 == 0 && w1 == 0 && w2 == 0) {
			NSLog.e("ad", "原生自未找到任何平台,返回默认GDT", new Exception(""));
		} else {
			int totalWeight = w0 + w1 + w2;
			// The slot is derived from the caller's seed alone, so the same seed and configuration
			// always yield the same platform.
			int slot = seed % totalWeight;
			if (slot == 0) {
				slot = totalWeight;
			}
			this.nativeCustomWeights.clear();
			if (candidates.size() != 0) {
				Collections.sort(candidates, new Comparator<AdConfig>() {
					public final int compare(AdConfig o1, AdConfig o2) {
						return o1.orderIndex >= o2.orderIndex ? 1 : -1;
					}
				});
				for (int i = 0; i < candidates.size(); i++) {
					AdConfig c = (AdConfig)candidates.get(i);
					if (c != null && c.proportion > 0) {
						int baseSize = this.nativeCustomWeights.size();
						for (int j = 1; j <= c.proportion; j++) {
							// After sorting, candidate blocks follow orderIndex: proportions 4 and
							// 1 map slots 1 to 4 to the first and slot 5 to the second.
							this.nativeCustomWeights.put(Integer.valueOf(baseSize + j), Integer.valueOf(c.adPlatform));
						}
					}
				}
				NSLog.d("ad", "native custom platform weight:" + this.nativeCustomWeights);
				if (!this.nativeCustomWeights.isEmpty() && this.nativeCustomWeights.containsKey(Integer.valueOf(slot))) {
					platform = (this.nativeCustomWeights.get(Integer.valueOf(slot))).intValue();
				}
			}
		}
		return platform;
	}
}
