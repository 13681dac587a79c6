// Local Parse backend for the app: parse-server on PostgreSQL/PostGIS at
// http://127.0.0.1:1337/parse. Run through start.sh (which prepares the database).
process.chdir(__dirname); // the files adapter writes to ./files relative to the working directory
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no ./logs/ (read at require time); stdout is the log

const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const PORT = 1337;
const SERVER_URL = `http://127.0.0.1:${PORT}/parse`;
const APP_ID = 'cheappe';
const MASTER_KEY = 'cheappe-master-key';

const server = new ParseServer({
  appId: APP_ID,
  clientKey: 'cheappe-client-key', // the Android SDK sends it as X-Parse-Client-Key
  restAPIKey: 'cheappe-client-key', // same value for REST calls (X-Parse-REST-API-Key, e.g. curl)
  masterKey: MASTER_KEY,
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: 'postgres://cheappe:cheappe@127.0.0.1:5432/cheappe',
  filesAdapter: new FSFilesAdapter(), // -> server/files/
  serverURL: SERVER_URL,
  cloud: path.join(__dirname, 'cloud.js'),
  // Cloud code reaches the server over HTTP: parse-server 9.10's in-process router can't match
  // routes with router 2.3 (its Layer no longer keeps `params`).
  directAccess: false,
  allowClientClassCreation: true,
  fileUpload: { enableForAuthenticatedUser: true, enableForAnonymousUser: false, enableForPublic: false },
});

// Loads server/config.json into the Parse global config. Images are uploaded only when the
// config does not already point at a downloadable copy with the same bytes (idempotent).
async function loadConfig() {
  const headers = { 'X-Parse-Application-Id': APP_ID, 'X-Parse-Master-Key': MASTER_KEY };
  const { params, images } = JSON.parse(fs.readFileSync('config.json', 'utf8'));
  const current = (await (await fetch(`${SERVER_URL}/config`, { headers })).json()).params || {};
  for (const [key, file] of Object.entries(images)) {
    const bytes = fs.readFileSync(file);
    const old = current[key];
    if (old && old.__type === 'File') {
      const res = await fetch(old.url).catch(() => null);
      if (res && res.ok && Buffer.from(await res.arrayBuffer()).equals(bytes)) {
        params[key] = { __type: 'File', name: old.name, url: old.url };
        continue;
      }
    }
    const res = await fetch(`${SERVER_URL}/files/${path.basename(file)}`, {
      method: 'POST', headers: { ...headers, 'Content-Type': 'image/png' }, body: bytes,
    });
    if (!res.ok) throw new Error(`upload ${file}: ${res.status} ${await res.text()}`);
    params[key] = { __type: 'File', ...(await res.json()) };
  }
  const res = await fetch(`${SERVER_URL}/config`, {
    method: 'PUT', headers: { ...headers, 'Content-Type': 'application/json' }, body: JSON.stringify({ params }),
  });
  if (!res.ok) throw new Error(`config: ${res.status} ${await res.text()}`);
}

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.listen(PORT, '127.0.0.1', async (err) => { // express 5 passes listen errors here
    if (err) throw err;
    console.log(`parse-server running on ${SERVER_URL}`);
    try {
      await loadConfig();
      console.log('cheappe config loaded');
    } catch (e) {
      console.error('cheappe config NOT loaded:', e);
      process.exit(1);
    }
  });
})().catch((e) => {
  console.error(e);
  process.exit(1);
});
