// Stands in for the backend's trip processing, which the app leaves to the server: loaded by
// server/cloud.js. A Trip the app saves without `stats` gets its start and end places, stats
// (distance, duration, cost) and simplified line computed from its geoJSON file; after that, and
// after each FillUp save, the user's MonthStats row for the year gets that month recomputed.
// No geocoder is had here, so a place's name is its coordinates; the driving scores come from an
// analysis nothing here does and are left out. Everything runs with the master key.
const MASTER = { useMasterKey: true };
const R = 6371000; // metres

let queue = Promise.resolve(); // one job at a time, so two saves never create two MonthStats rows
function serial(job) {
  const run = queue.then(job);
  queue = run.catch(() => {});
  return run;
}

function haversine([lon1, lat1], [lon2, lat2]) {
  const rad = (d) => (d * Math.PI) / 180;
  const h = Math.sin(rad(lat2 - lat1) / 2) ** 2
    + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lon2 - lon1) / 2) ** 2;
  return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
}

function place([lon, lat], time) {
  const text = `${lat.toFixed(5)}, ${lon.toFixed(5)}`;
  return { lat, lon, time, name: text, display_name: text };
}

const round = (value, decimals) => Math.round(value * 10 ** decimals) / 10 ** decimals;

async function processTrip(trip) {
  const res = await fetch(trip.get('geoJSON').url());
  if (!res.ok) throw new Error(`trip ${trip.id}: geoJSON ${res.status}`);
  const line = (await res.json()).features[0];
  const points = line.geometry.coordinates;
  const times = line.properties.time;
  if (points.length === 0) return;

  let metres = 0;
  for (let i = 1; i < points.length; i++) metres += haversine(points[i - 1], points[i]);
  const user = await new Parse.Query(Parse.User).get(trip.get('user').id, MASTER);
  const liters100km = parseFloat((user.get('preferences') || {}).liters100km) || 0;
  const lastFillUp = await new Parse.Query('FillUp').equalTo('user', user)
    .lessThan('date', trip.get('date')).descending('date').first(MASTER);
  const price = lastFillUp ? lastFillUp.get('prizeFuel') || 0 : 0;

  const simple = { type: 'FeatureCollection', features: [{ type: 'Feature', properties: {},
    geometry: { type: 'LineString', coordinates: points } }] };
  const file = new Parse.File('simple.geojson', { base64: Buffer.from(JSON.stringify(simple)).toString('base64') },
    'application/json');
  await file.save(MASTER);

  trip.set('startLocation', place(points[0], times[0]));
  trip.set('endLocation', place(points[points.length - 1], times[times.length - 1]));
  trip.set('stats', {
    distance: Math.round(metres),
    duration: Math.round((trip.get('dateEnd') - trip.get('date')) / 60000),
    cost: round((metres / 1000) * (liters100km / 100) * price, 2),
  });
  trip.set('simpleGeoJSON', file);
  await trip.save(null, MASTER);
  await recomputeMonth(user, trip.get('date'));
}

// The user's MonthStats row of that date's year gets the month recomputed from its trips and fill-ups.
async function recomputeMonth(user, date) {
  const year = date.getFullYear();
  const month = date.getMonth() + 1;
  const from = new Date(year, month - 1, 1);
  const to = new Date(year, month, 1);
  const inMonth = (className) => new Parse.Query(className).equalTo('user', user)
    .greaterThanOrEqualTo('date', from).lessThan('date', to).limit(10000);
  const trips = await inMonth('Trip').exists('stats').find(MASTER);
  const fillUps = await inMonth('FillUp').find(MASTER);

  const sum = (rows, value) => rows.reduce((total, row) => total + (value(row) || 0), 0);
  let row = await new Parse.Query('MonthStats').equalTo('user', user).equalTo('year', year).first(MASTER);
  if (!row) {
    row = new Parse.Object('MonthStats');
    row.set({ user, year });
    row.setACL(new Parse.ACL(user));
  }
  const months = row.get('months') || {};
  const values = {
    distance: round(sum(trips, (t) => t.get('stats').distance) / 1000, 1),
    hours: sum(trips, (t) => t.get('stats').duration),
    trips: trips.length,
    fuel_cost: round(sum(fillUps, (f) => f.get('quantity')), 2),
    fillups: fillUps.length,
  };
  for (const [metric, value] of Object.entries(values)) {
    months[metric] = { ...(months[metric] || {}), [String(month)]: value };
  }
  row.set('months', months);
  await row.save(null, MASTER);
}

Parse.Cloud.afterSave('Trip', (req) => {
  if (req.object.get('stats') || !req.object.get('geoJSON')) return;
  return serial(() => processTrip(req.object));
});

Parse.Cloud.afterSave('FillUp', (req) => {
  const fillUp = req.object;
  if (!fillUp.get('user') || !fillUp.get('date')) return;
  return serial(() => recomputeMonth(fillUp.get('user'), fillUp.get('date')));
});
