// Cloud code for the CheapPe backend (parse-server on PostgreSQL).

// Earth radii used by parse-server's Mongo adapter for the $maxDistanceIn* units.
const RADIUS = { $maxDistanceInRadians: 1, $maxDistanceInKilometers: 6371, $maxDistanceInMiles: 3959 };

Parse.Cloud.beforeFind('GasStation', (req) => {
  const query = req.query;
  const json = query.toJSON();

  // 1. PostgreSQL cannot ORDER BY a GeoPoint column ("could not identify an ordering operator
  // for type point"), yet GasStation.queryByGasStationCard sorts by `loc`: drop that sort key.
  // parse-server copies the order back only when it is non-empty, so if `loc` was the only key
  // sort by objectId instead (an empty order would leave the original `-loc` in place).
  const order = (json.order || '').split(',').filter(Boolean);
  const kept = order.filter((key) => key !== 'loc' && key !== '-loc');
  if (kept.length !== order.length) {
    query.ascending(); // clears the order
    if (kept.length === 0) kept.push('objectId');
    for (const key of kept) {
      if (key.startsWith('-')) query.addDescending(key.slice(1));
      else query.addAscending(key);
    }
  }

  // 2. The PostgreSQL adapter reads only $maxDistance (radians) next to $nearSphere and silently
  // ignores $maxDistanceInKilometers/Miles/Radians. The Android SDK sends $maxDistance; REST
  // clients may send the other units, so convert them.
  const loc = json.where && json.where.loc;
  if (loc && loc.$nearSphere && loc.$maxDistance === undefined) {
    const unit = Object.keys(RADIUS).find((key) => typeof loc[key] === 'number');
    if (unit) query.withinRadians('loc', loc.$nearSphere, loc[unit] / RADIUS[unit]);
  }
});
