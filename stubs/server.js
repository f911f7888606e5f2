// Stand-in for the game's server.
const server = require('http').createServer();
const each = async (stream, handle) => { for await (const item of stream) handle(item); };

each(require('socketcluster-server').attach(server).listener('connection'), ({socket}) => {
  each(socket.receiver('login'), (data) => socket.setAuthToken({name: data}));
  each(socket.receiver('echo'), (data) => socket.transmit('echo', socket.authToken ? socket.authToken.name + ': ' + data : data));
});

server.listen(8000);
