// Cloud code for the app's backend (parse-server on PostgreSQL).

Parse.Cloud.beforeFind('GasStation', (req) => {
  const query = req.query;
  const json = query.toJSON();

  // PostgreSQL cannot ORDER BY a GeoPoint column ("could not identify an ordering operator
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
});

// The trip processing and monthly statistics the backend does on its side (a stand-in).
require('../stubs/trip-processing.js');
