// Stands in for Google's Distance Matrix web service (GET /maps/api/distancematrix/json) on 127.0.0.1:1338.
// Distances are great-circle (haversine, R = 6371000 m) rounded to metres; durations assume an
// average driving speed of 40 km/h. Plain node http, no dependencies. Usage: node distance-matrix.js
const http = require('http');

const HOST = '127.0.0.1';
const PORT = Number(process.env.DISTANCE_MATRIX_PORT || 1338);
const PATH = '/maps/api/distancematrix/json';
const R = 6371000; // metres
const SPEED = 40 / 3.6; // 40 km/h in m/s

function parsePoint(text) {
  const parts = text.split(',').map(Number);
  if (parts.length !== 2 || !parts.every(Number.isFinite)) return null;
  const [lat, lon] = parts;
  return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? { lat, lon } : null;
}

function haversine(a, b) {
  const rad = (d) => (d * Math.PI) / 180;
  const h = Math.sin(rad(b.lat - a.lat) / 2) ** 2
    + Math.cos(rad(a.lat)) * Math.cos(rad(b.lat)) * Math.sin(rad(b.lon - a.lon) / 2) ** 2;
  return 2 * R * Math.asin(Math.min(1, Math.sqrt(h)));
}

function element(origin, dest) {
  if (!dest) return { status: 'NOT_FOUND' };
  const metres = Math.round(haversine(origin, dest));
  const seconds = Math.round(metres / SPEED);
  return {
    status: 'OK',
    distance: { value: metres, text: metres < 1000 ? `${metres} m` : `${(metres / 1000).toFixed(1)} km` },
    duration: { value: seconds, text: `${Math.max(1, Math.round(seconds / 60))} min` },
  };
}

function answer(url) {
  const origins = (url.searchParams.get('origins') || '').split('|').filter(Boolean);
  const destinations = (url.searchParams.get('destinations') || '').split('|').filter(Boolean);
  if (!origins.length || !destinations.length) {
    return { status: 'INVALID_REQUEST', error_message: 'origins and destinations are required', rows: [] };
  }
  const points = origins.map(parsePoint);
  if (points.some((p) => !p)) {
    return { status: 'INVALID_REQUEST', error_message: 'origins must be LAT,LON', rows: [] };
  }
  const dests = destinations.map(parsePoint);
  return {
    status: 'OK',
    origin_addresses: origins,
    destination_addresses: destinations,
    rows: points.map((o) => ({ elements: dests.map((d) => element(o, d)) })),
  };
}

http.createServer((req, res) => {
  const url = new URL(req.url, `http://${HOST}:${PORT}`);
  if (req.method !== 'GET' || url.pathname !== PATH) {
    res.writeHead(404, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ status: 'NOT_FOUND' }));
    return;
  }
  res.writeHead(200, { 'Content-Type': 'application/json; charset=UTF-8' });
  res.end(JSON.stringify(answer(url)));
}).listen(PORT, HOST, () => console.log(`distance matrix stand-in on http://${HOST}:${PORT}${PATH}`));
